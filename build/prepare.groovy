// Runs in Maven's `initialize` phase (gmavenplus-plugin).
// 1. Copies src/main/java to target/app-src, leaving out the files that excluded-sources.txt lists
//    (globs relative to src/main/java/com/solbevan/mobile, `#` starts a reason), so the build
//    takes only what compiles.
// 2. Maven puts no AAR on a class path: each resolved AAR is unzipped under target/aar/<name>/
//    (classes.jar, res/, R.txt, AndroidManifest.xml for build/resources.sh), and the artifact is
//    pointed at its classes.jar with a handler that adds it to the class paths.
import java.nio.file.FileSystems
import java.nio.file.Files
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)

def patterns = new File(base, 'excluded-sources.txt').readLines()
    .collect { it.replaceAll(/#.*/, '').trim() }
    .findAll { it }
    .collect { FileSystems.default.getPathMatcher("glob:" + it) }
def srcRoot = new File(base, 'src/main/java').toPath()
def appRoot = srcRoot.resolve('com/solbevan/mobile')
def out = new File(target, 'app-src')
out.deleteDir()
int copied = 0
Files.walk(srcRoot).filter { Files.isRegularFile(it) }.each { path ->
    def rel = appRoot.relativize(path)
    if (patterns.any { it.matches(rel) }) return
    def dest = out.toPath().resolve(srcRoot.relativize(path))
    Files.createDirectories(dest.parent)
    Files.copy(path, dest)
    copied++
}
log.info("app sources: ${copied} files copied to ${out}")

def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
handler.extension = 'jar'
handler.language = 'java'
def aarRoot = new File(target, 'aar')
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarRoot, "${artifact.groupId}_${artifact.artifactId}_${artifact.version}")
    if (!new File(dir, '.done').exists()) {
        def zip = new ZipFile(artifact.file)
        zip.entries().each { entry ->
            if (entry.directory) return
            def dest = new File(dir, entry.name)
            dest.parentFile.mkdirs()
            dest.withOutputStream { os -> os << zip.getInputStream(entry) }
        }
        zip.close()
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) {
            // An AAR without code still needs a jar for the class path.
            new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
        }
        new File(dir, '.done').text = ''
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = handler
}
