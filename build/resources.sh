#!/usr/bin/env bash
# Builds the app's resource table with Debian's aapt2 (run by Maven in generate-sources).
# - Every AAR's res/ (unzipped by build/prepare.groovy under target/aar/) is compiled once and
#   linked as an overlay under the app's package, the app's own src/main/res last.
# - The committed R.java stays the app's R: its numbers are pinned with --stable-ids, and only
#   the libraries' R classes are taken from the generated sources.
# - Robolectric finds the result through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/aapt
APP_PKG=com.solbevan.mobile
mkdir -p "$T/compiled" "$T/gen"

# Stable ids from R.java: "com.solbevan.mobile:type/name = 0x7f......" (a style's dots are underscores in R).
python3 - "$T/stable-ids.txt" <<'PY'
import re, sys
kind, out = None, []
for line in open('src/main/java/com/solbevan/mobile/R.java'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1); continue
    m = re.search(r'int (\w+) = (\d+);', line)
    if m and kind:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        out.append('com.solbevan.mobile:%s/%s = 0x%08x' % (kind, name, int(m.group(2))))
open(sys.argv[1], 'w').write('\n'.join(out) + '\n')
PY

# Debian's aapt2 predates <macro>: inline each macro's value where @macro/NAME is used.
inline_macros() {
python3 - "$1" <<'PY'
import os, re, sys
root = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', open(f, encoding='utf-8').read(), re.S):
        macros[name] = value.strip()
if not macros:
    sys.exit(0)
for f in files:
    text = open(f, encoding='utf-8').read()
    new = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
    for _ in range(5):
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
    if new != text:
        open(f, 'w', encoding='utf-8').write(new)
PY
}

overlays=()
packages=()
for dir in target/aar/*/; do
    name=$(basename "$dir")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
    [ -d "$dir/res" ] || continue
    [ -n "$(ls -A "$dir/res")" ] || continue
    flat="$T/compiled/$name.zip"
    if [ ! -f "$flat" ]; then
        inline_macros "$dir/res"
        aapt2 compile --dir "$dir/res" -o "$flat"
    fi
    overlays+=(-R "$flat")
done

rm -f "$T/compiled/app.zip"
aapt2 compile --dir src/main/res -o "$T/compiled/app.zip"
overlays+=(-R "$T/compiled/app.zip")

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
rm -rf "$T/gen"
mkdir -p "$T/gen"
# Debian's aapt2 predates <queries> (package visibility, API 30): manifest validation only warns.
aapt2 link -I "$T/android-all-link.jar" \
    --manifest src/main/AndroidManifest.xml --warn-manifest-validation \
    --auto-add-overlay "${overlays[@]}" \
    --stable-ids "$T/stable-ids.txt" \
    --java "$T/gen" --extra-packages "$extra" \
    --no-version-vectors \
    -o "$T/app.apk"

# Library R classes only; the app's R is the committed one.
rm -f "$T/gen/com/solbevan/mobile/R.java"
rm -rf target/generated-sources/aapt
mkdir -p target/generated-sources/aapt
cp -r "$T/gen/." target/generated-sources/aapt/

cfg=target/generated-test-resources/aapt/com/android/tools
mkdir -p "$cfg" src/main/assets
base=$(pwd)
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$base/$T/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$APP_PKG
PROPS
