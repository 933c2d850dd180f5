/*
 * Shows a bottom sheet that loads one statistics report's resolution text and shows it as a
 * loading, error, empty or content view. newInstance packs the folder, the year and the optional
 * report fields into the arguments. onViewCreated builds the repositories, gets the view model
 * through the private Factory, starts both collectors and then asks the view model to load. State
 * updates drive render, and a session-expired event signs the user out. The binding exists only
 * between onCreateView and onDestroyView.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.StatisticsRepository
import com.solbevan.mobile.databinding.BottomSheetStatisticsReportSheetBinding
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.stats.StatisticsReportSheetUiEvent
import com.solbevan.mobile.presentation.stats.StatisticsReportSheetUiState
import com.solbevan.mobile.presentation.stats.StatisticsReportSheetViewModel
import kotlinx.coroutines.launch

class StatisticsReportSheetDialog : BottomSheetDialogFragment() {
  private var _binding: BottomSheetStatisticsReportSheetBinding? = null
  /**
   * Throws if it is read before onCreateView or after onDestroyView.
   */
  private val binding get() = _binding ?: error("Binding unavailable")

  private lateinit var authRepository: AuthRepository
  private lateinit var viewModel: StatisticsReportSheetViewModel

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    _binding = BottomSheetStatisticsReportSheetBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // On recreation, ViewModelProvider returns the view model already stored for this fragment, so
    // the new Factory and repository built here go unused.
    val sessionManager = SessionManager(requireContext())
    val api = RemoteApiService()
    authRepository = AuthRepository(api, sessionManager)
    val repository = StatisticsRepository(requireContext(), api, sessionManager)
    viewModel = ViewModelProvider(this, Factory(repository))[StatisticsReportSheetViewModel::class.java]

    binding.closeButton.setOnClickListener { dismissAllowingStateLoss() }

    observeState()
    observeEvents()

    // A missing folder becomes an empty string, getInt gives 0 for a missing year, and the three
    // report fields may stay null.
    val folder = requireArguments().getString(ARG_FOLDER).orEmpty()
    val year = requireArguments().getInt(ARG_YEAR)
    val reportId = requireArguments().getString(ARG_REPORT_ID)
    val reportNumero = requireArguments().getString(ARG_REPORT_NUMERO)
    val reportDate = requireArguments().getString(ARG_REPORT_DATE)

    // Runs each time the view is created, so a recreated view asks the view model to load again.
    viewModel.load(folder, year, reportId, reportNumero, reportDate)
  }

  override fun onDestroyView() {
    _binding = null
    super.onDestroyView()
  }

  private fun observeState() {
    viewLifecycleOwner.lifecycleScope.launch {
      // Collection stops below STARTED and restarts on return, so render never reaches the binding
      // after onDestroyView.
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.uiState.collect { state -> render(state) }
      }
    }
  }

  private fun observeEvents() {
    viewLifecycleOwner.lifecycleScope.launch {
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.events.collect { event ->
          when (event) {
            // Logout runs before the login screen opens. dismissAllowingStateLoss lets the sheet
            // close even after the host has saved its state, and the host activity is finished
            // only if it is still attached.
            StatisticsReportSheetUiEvent.SessionExpired -> {
              authRepository.logout()
              startActivity(Intent(requireContext(), LoginActivity::class.java))
              dismissAllowingStateLoss()
              activity?.finish()
            }
          }
        }
      }
    }
  }

  private fun render(state: StatisticsReportSheetUiState) {
    binding.loadingProgress.visibility = if (state.isLoading) View.VISIBLE else View.GONE

    // The error card shows only when the message has non-whitespace text.
    val showError = !state.errorMessage.isNullOrBlank()
    binding.errorCard.visibility = if (showError) View.VISIBLE else View.GONE
    binding.errorText.text = state.errorMessage.orEmpty()

    val resolution = state.sheet?.resolution.orEmpty()
    // The resolution area shows whenever loading is done and there is no error, even when sheet is
    // null and the text is empty.
    val showResolution = !state.isLoading && state.errorMessage.isNullOrBlank()
    binding.resolutionScroll.visibility = if (showResolution) View.VISIBLE else View.GONE
    binding.resolutionText.text = resolution

    // For example, a resolution of "  \n" trims to empty, so the empty message shows inside the
    // visible area. While isLoading is true, neither the area nor the message shows.
    val showEmpty = showResolution && resolution.trim().isEmpty()
    binding.emptyText.visibility = if (showEmpty) View.VISIBLE else View.GONE
    binding.emptyText.text = state.emptyMessage.orEmpty()
  }

  private class Factory(
    private val repository: StatisticsRepository
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Only StatisticsReportSheetViewModel can be built here, and any other class throws.
      if (modelClass.isAssignableFrom(StatisticsReportSheetViewModel::class.java)) {
        @Suppress("UNCHECKED_CAST")
        return StatisticsReportSheetViewModel(repository) as T
      }
      throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
  }

  companion object {
    private const val ARG_FOLDER = "folder"
    private const val ARG_YEAR = "year"
    private const val ARG_REPORT_ID = "report_id"
    private const val ARG_REPORT_NUMERO = "report_numero"
    private const val ARG_REPORT_DATE = "report_date"

    fun newInstance(
      folder: String,
      year: Int,
      reportId: String?,
      reportNumero: String?,
      reportDate: String?
    ): StatisticsReportSheetDialog {
      return StatisticsReportSheetDialog().apply {
        arguments = Bundle().apply {
          putString(ARG_FOLDER, folder)
          putInt(ARG_YEAR, year)
          // Null values are stored as null and read back as null by getString, so the optional
          // fields arrive unchanged.
          putString(ARG_REPORT_ID, reportId)
          putString(ARG_REPORT_NUMERO, reportNumero)
          putString(ARG_REPORT_DATE, reportDate)
        }
      }
    }
  }
}
