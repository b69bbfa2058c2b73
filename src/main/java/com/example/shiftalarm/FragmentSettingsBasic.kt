/*
 * Shows basic settings: loads the stored factory and team into two spinners, writes the user's
 * changes back to the ShiftAlarmPrefs shared preferences, and shows status rows for battery
 * optimization, exact alarms and full-screen intents. A touch on either spinner sets the shared
 * isUserInteraction flag, and both selection listeners ignore every callback until it is set, so
 * selections made in code before any touch neither save nor notify. A factory change rebuilds the
 * team list, which may force the team back to A. Permission rows are recomputed in onResume, and
 * each permission button hands AlarmPermissionUtil.monitorAndAutoReturn a lambda that rechecks a
 * status.
 */
package com.example.shiftalarm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.shiftalarm.databinding.FragmentSettingsBasicBinding
import kotlinx.coroutines.launch

/**
 * 기본 설정 화면 프래그먼트
 * 공장/근무조 설정, 권한 상태, 버전 정보, 업데이트 확인 버튼을 포함합니다.
 */
class FragmentSettingsBasic : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; binding unwraps it with
     * !!, so any access outside that window throws a NullPointerException.
     */
    private var _binding: FragmentSettingsBasicBinding? = null
    private val binding get() = _binding!!
    // 사용자의 의도적인 설정 변경(터치/클릭)을 추적하기 위한 플래그
    private var isUserInteraction = false
    /**
     * Preferences file used by both spinners; updateTeamSpinner reopens it by this name to store a
     * forced team reset.
     */
    private val PREFS_NAME = "ShiftAlarmPrefs"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBasicBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadSettings()
        setupListeners()
    }

    private fun loadSettings() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // 공장 설정
        setupFactorySpinner(prefs)
        // 팀 설정
        setupTeamSpinner(prefs)
        // 버전 정보 설정
        try {
            val pInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            val version = pInfo.versionName
            binding.versionInfo.text = "Ver. $version | 제작자: 홍길동"
        } catch (e: Exception) {
            binding.versionInfo.text = "Ver. Unknown | 제작자: 홍길동"
        }

        // Android 12+ 에서만 알람 설정 버튼 노출
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The exact-alarm row only applies from API 31 (S); updatePermissionStatuses hides it
            // again on older versions at each resume.
            binding.btnExactAlarm.visibility = View.VISIBLE
            binding.dividerExact.visibility = View.VISIBLE
        } else {
            binding.btnExactAlarm.visibility = View.GONE
            binding.dividerExact.visibility = View.GONE
        }
    }

    private fun setupFactorySpinner(prefs: android.content.SharedPreferences) {
        // Position 1 of factory_array is read as Nonsan and every other position as Jeonju, both
        // here and in the listener, so the array order must match.
        val factoryAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.factory_array, R.layout.spinner_item_oneui)
        factoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_oneui)
        binding.factorySpinner.setAdapter(factoryAdapter)

        val currentFactory = prefs.getString("selected_factory", "Jeonju")
        // Any stored value other than Nonsan, including the Jeonju default, selects position 0.
        val factoryPosition = if (currentFactory == "Nonsan") 1 else 0
        binding.factorySpinner.setSelection(factoryPosition)

        // Returning false leaves the touch unconsumed so the spinner still opens; the flag is
        // never reset, so after the first touch every later selection event in this fragment
        // passes the guards.
        binding.factorySpinner.setOnTouchListener { _, _ ->
            isUserInteraction = true
            false
        }

        binding.factorySpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips selection events delivered before the user has touched a spinner, such as
                // those from setSelection calls made in code.
                if (!isUserInteraction) return

                val newFactory = if (position == 1) "Nonsan" else "Jeonju"
                val oldFactory = prefs.getString("selected_factory", "Jeonju")
                
                // Only a change from the stored factory is saved and announced, but the team list
                // is rebuilt in both branches.
                if (newFactory != oldFactory) {
                    prefs.edit().putString("selected_factory", newFactory).apply()
                    
                    lifecycleScope.launch {
                        com.example.shiftalarm.notifyFactoryChanged(this@FragmentSettingsBasic)
                    }
                    
                    updateTeamSpinner(position == 1)
                } else {
                    updateTeamSpinner(position == 1)
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    private fun updateTeamSpinner(isNonsan: Boolean) {
        // Read before setAdapter, which replaces the adapter and loses the old selection, so the
        // index can be carried over to the new list.
        val selectedPos = binding.teamSpinner.selectedItemPosition
        
        val teams = if (isNonsan) {
            arrayOf("A반", "B반", "C반")
        } else {
            arrayOf("A반", "B반", "C반", "D반")
        }
        val teamAdapter = ArrayAdapter(requireContext(), R.layout.spinner_item_oneui, teams)
        teamAdapter.setDropDownViewResource(R.layout.spinner_dropdown_oneui)
        binding.teamSpinner.setAdapter(teamAdapter)
        
        // Example: C at index 2 survives a switch to Nonsan's 3 entries; D at index 3 does not,
        // since 3 is not below 3, and falls to index 0.
        if (selectedPos < teams.size) {
            binding.teamSpinner.setSelection(selectedPos)
        } else {
            binding.teamSpinner.setSelection(0)
            // 사용자가 직접 변경한 경우에만 알림 (불필요한 토스트 방지)
            if (isUserInteraction) {
                android.widget.Toast.makeText(requireContext(), "논산 회사는 D반이 없습니다. A반으로 설정됩니다.", android.widget.Toast.LENGTH_SHORT).show()
                val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // The team is written here, not through the team listener; if that listener later
                // reports index 0, it finds A already stored and returns before notifying.
                prefs.edit().putString("selected_team", "A").apply()
            }
        }
    }

    private fun setupTeamSpinner(prefs: android.content.SharedPreferences) {
        val currentFactory = prefs.getString("selected_factory", "Jeonju")
        val isNonsan = currentFactory == "Nonsan"
        
        // 초기 로드 시에는 리스너 연계 없이 초기값만 세팅
        updateTeamSpinner(isNonsan)

        val currentTeam = prefs.getString("selected_team", "A")
        // Maps stored letters to indices; D under Nonsan, an unknown letter or a missing value all
        // give index 0, so D with Nonsan shows A.
        val teamPosition = when(currentTeam) {
            "B" -> 1; "C" -> 2; "D" -> if(!isNonsan) 3 else 0; else -> 0
        }
        binding.teamSpinner.setSelection(teamPosition)

        // Sets the same flag as the factory spinner, so touching either spinner unlocks both
        // listeners.
        binding.teamSpinner.setOnTouchListener { _, _ ->
            isUserInteraction = true
            false
        }

        binding.teamSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!isUserInteraction) return

                val team = when(position) {
                    1 -> "B"; 2 -> "C"; 3 -> "D"; else -> "A"
                }
                // The touch flag stays set, so a selection made in code after a touch lands here
                // too; only a team other than the stored one is saved and announced.
                if (team == prefs.getString("selected_team", "A")) return
                prefs.edit().putString("selected_team", team).apply()

                // notifyTeamChanged gets the new letter, e.g. B for index 1, and runs in the
                // fragment's lifecycleScope.
                lifecycleScope.launch {
                    com.example.shiftalarm.notifyTeamChanged(this@FragmentSettingsBasic, team)
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns to the foreground, including after a settings screen
        // opened by the buttons; cancelAutoReturn is called before the statuses are reread.
        AlarmPermissionUtil.cancelAutoReturn()
        updatePermissionStatuses()
    }

    /**
     * Each row shows a done label in the primary color when granted and a red prompt otherwise;
     * rows whose permission does not apply at the running API level are hidden.
     */
    private fun updatePermissionStatuses() {
        val context = requireContext()
        
        // 1. 배터리 최적화
        val isBatteryIgnored = AlarmPermissionUtil.getBatteryOptimizationStatus(context)
        binding.tvBatteryStatus.text = if (isBatteryIgnored) "[설정 완료: 절전 예외]" else "클릭하여 '제한 없음'으로 설정하세요"
        binding.tvBatteryStatus.setTextColor(ContextCompat.getColor(context, if (isBatteryIgnored) R.color.primary else R.color.shift_red))

        // 2. 정확한 알람 (Android 12+ 에서만 필요)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val isExactAlarmAllowed = AlarmPermissionUtil.getExactAlarmStatus(context)
            binding.tvExactStatus.text = if (isExactAlarmAllowed) "[설정 완료: 정밀 알람]" else "필수: 클릭하여 권한을 허용하세요"
            binding.tvExactStatus.setTextColor(ContextCompat.getColor(context, if (isExactAlarmAllowed) R.color.primary else R.color.shift_red))
        } else {
            binding.btnExactAlarm.visibility = View.GONE
            binding.dividerExact.visibility = View.GONE
        }

        // 3. SYSTEM_ALERT_WINDOW: 설정 버튼 숨김
        binding.btnOverlayPermission.visibility = View.GONE

        // 4. USE_FULL_SCREEN_INTENT (Android 14+ 에서만 필요)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val isFullScreenOn = AlarmPermissionUtil.getFullScreenIntentStatus(context)
            binding.tvFullScreenStatus.text = if (isFullScreenOn) "[설정 완료: 전체화면]" else "필수: 안드로이드 14 이상 필수 설정"
            binding.tvFullScreenStatus.setTextColor(ContextCompat.getColor(context, if (isFullScreenOn) R.color.primary else R.color.shift_red))
            binding.btnFullScreenIntent.visibility = View.VISIBLE
        } else {
            binding.btnFullScreenIntent.visibility = View.GONE
        }
    }

    private fun setupListeners() {
        // Each permission button first starts its request, then registers a lambda that rechecks
        // the matching status; the status text itself is only refreshed in onResume.
        binding.btnBatteryOptimize.setOnClickListener {
            AlarmPermissionUtil.requestBatteryOptimization(requireActivity())
            AlarmPermissionUtil.monitorAndAutoReturn(requireActivity()) { 
                AlarmPermissionUtil.getBatteryOptimizationStatus(requireContext()) 
            }
        }

        binding.btnExactAlarm.setOnClickListener {
            // The button is only shown from API 31, and this check also guards
            // ACTION_REQUEST_SCHEDULE_EXACT_ALARM, which older platforms lack.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                intent.data = Uri.parse("package:" + requireContext().packageName)
                requireActivity().startActivity(intent)
                AlarmPermissionUtil.monitorAndAutoReturn(requireActivity()) { 
                    AlarmPermissionUtil.getExactAlarmStatus(requireContext()) 
                }
            }
        }

        binding.btnOverlayPermission.setOnClickListener {
            AlarmPermissionUtil.requestOverlayPermission(requireActivity())
            AlarmPermissionUtil.monitorAndAutoReturn(requireActivity()) { 
                AlarmPermissionUtil.getOverlayStatus(requireContext()) 
            }
        }

        binding.btnFullScreenIntent.setOnClickListener {
            AlarmPermissionUtil.requestFullScreenIntentPermission(requireActivity())
            AlarmPermissionUtil.monitorAndAutoReturn(requireActivity()) { 
                AlarmPermissionUtil.getFullScreenIntentStatus(requireContext()) 
            }
        }

        binding.btnPermissionSettings.setOnClickListener {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:" + requireContext().packageName)
            requireActivity().startActivity(intent)
            // Unlike the other buttons, this one watches isAllPermissionsGranted rather than a
            // single permission.
            AlarmPermissionUtil.monitorAndAutoReturn(requireActivity()) { 
                AlarmPermissionUtil.isAllPermissionsGranted(requireContext()) 
            }
        }

        binding.btnCheckUpdate.setOnClickListener {
            checkUpdate()
        }
    }

    private fun checkUpdate() {
        AppUpdateManager.checkUpdate(requireActivity(), false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view reference, after which binding throws; the fragment itself and its
        // lifecycleScope can outlive this view.
        _binding = null
    }
}
