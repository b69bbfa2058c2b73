/*
 * Shows the user's shift alarms and lets them be added, edited, deleted and switched on or off.
 * Alarms are loaded from ShiftRepository into customAlarms, and refreshUI then rebuilds the whole
 * list from that field as collapsible sections grouped by shift type. Every change follows the
 * same order: write to the repository, call syncAllAlarms, then reload through refreshAlarmList.
 * SharedPreferences holds the master on/off flag, which the fragment both writes and listens to,
 * and it may hold a JSON alarm list under custom_alarms that is moved into the repository on load.
 * The ringtone picker reports back through onActivityResult, which shares currentDialogSoundUri
 * and tvSoundNameReference with whichever edit dialog is open.
 */
package com.example.shiftalarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.example.shiftalarm.databinding.FragmentSettingsAlarmBinding
import com.google.android.material.materialswitch.MaterialSwitch

import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Also implements the preference listener, so the master status label follows every write to
 * master_alarm_enabled, including the writes made by its own click handler.
 */
class FragmentSettingsAlarm : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    private var _binding: FragmentSettingsAlarmBinding? = null
    /**
     * _binding is set in onCreateView and cleared in onDestroyView, so binding throws outside that
     * window. Code that may run after the view is gone, such as refreshUI, reads _binding directly
     * instead.
     */
    private val binding get() = _binding!!

    /**
     * Every read, write and listener registration in this fragment opens this same file by name,
     * which is why the listener sees the master toggle's own writes.
     */
    private val PREFS_NAME = "ShiftAlarmPrefs"
    /**
     * Replaced as a whole on each refreshAlarmList load and only read by refreshUI. The row and
     * group callbacks write copies of its entries to the repository instead of changing them in
     * place.
     */
    private var customAlarms = mutableListOf<CustomAlarm>()
    
    /**
     * Holds the names of folded groups on the fragment rather than on views, so the folded state
     * survives each refreshUI rebuild, which throws the old views away.
     */
    private val collapsedGroups = mutableSetOf<String>()
    /**
     * Holds the sound for the currently open edit dialog. It is set when the dialog opens, may be
     * replaced by onActivityResult, and is read by the save handler. Because there is a single
     * field, opening a second dialog would overwrite it.
     */
    private var currentDialogSoundUri: String? = null
    private var tvSoundNameReference: TextView? = null  // 다이얼로그의 소리 텍스트뷰 참조
    /**
     * Keyed by the raw URI string, with null as a valid key, so each distinct value is looked up
     * through RingtoneManager once per fragment instance. Entries are only ever added, never
     * removed.
     */
    private val soundTitleCache = mutableMapOf<String?, String>() // 소리 제목 캐시
    private lateinit var repository: ShiftRepository

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsAlarmBinding.inflate(inflater, container, false)
        // A new repository is built for each view creation, and it must exist before onViewCreated
        // starts loading data from it.
        repository = ShiftRepository(requireContext())
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Paired with the unregister call in onDestroyView, so the callback only fires while
        // binding is non-null.
        prefs.registerOnSharedPreferenceChangeListener(this)
        
        // Click handlers are attached first. loadSettings then paints the master label right away
        // and loads the alarm list in a coroutine.
        setupListeners()
        loadSettings()
    }

    override fun onResume() {
        super.onResume()
        // 화면 복귀 시 최신 알람 목록 반영
        refreshAlarmList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The listener is unregistered before _binding is cleared, so no late change callback can
        // reach updateMasterToggleUI with a null binding.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        _binding = null
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Any key other than the master flag is ignored, as is a null preferences object.
        if (key == "master_alarm_enabled" && sharedPreferences != null) {
            updateMasterToggleUI(ShiftAlarmDefaults.isMasterAlarmEnabled(sharedPreferences))
        }
    }

    /**
     * The master label is set synchronously from prefs. The list loads later because both
     * migration and the repository reads are suspend calls.
     */
    private fun loadSettings() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // 1. 마스터 상태 즉시 반영
        updateMasterToggleUI(ShiftAlarmDefaults.isMasterAlarmEnabled(prefs))
        
        // DB에서 모든 커스텀 알람 로드
        lifecycleScope.launch {
            // Migration has to finish before the first refresh. Otherwise an empty repository
            // would be seeded with the three defaults, and the migrated alarms would then be added
            // on top of them.
            migrateFromPrefsIfNecessary()
            refreshAlarmList()
        }
    }

    /**
     * Does nothing when custom_alarms is absent. Otherwise time and shiftType are required, and a
     * missing field there throws. enabled defaults to true, snoozeInterval to 5, snoozeRepeat to
     * 3, and a missing soundUri gives null. For example, an entry holding only time and shiftType
     * becomes an enabled alarm with a 5-minute snooze repeated 3 times.
     */
    private suspend fun migrateFromPrefsIfNecessary() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString("custom_alarms", null) ?: return
        
        try {
            val jsonArray = JSONArray(json)
            val alarms = mutableListOf<CustomAlarm>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                alarms += CustomAlarm(
                    time = obj.getString("time"),
                    shiftType = obj.getString("shiftType"),
                    isEnabled = obj.optBoolean("enabled", true),
                    soundUri = obj.optString("soundUri", null),
                    snoozeInterval = obj.optInt("snoozeInterval", 5),
                    snoozeRepeat = obj.optInt("snoozeRepeat", 3)
                )
            }
            // Every entry is parsed before any is added, so an entry that fails to parse adds
            // nothing and leaves the key for the next run; the key is removed once all are added.
            alarms.forEach { repository.addCustomAlarm(it) }
            prefs.edit().remove("custom_alarms").apply()
        } catch (e: Exception) {
            // This catches repository failures as well as JSON failures and only prints them.
            // loadSettings still goes on to refreshAlarmList either way.
            e.printStackTrace()
        }
    }

    private fun refreshAlarmList() {
        // Each call launches its own coroutine that reloads the full list and then redraws.
        // Callers continue without waiting for it.
        lifecycleScope.launch {
            customAlarms = repository.getAllCustomAlarms().toMutableList()
            
            // 알람이 하나도 없으면 초기 기본 알람 3개(주,석,야)를 생성합니다.
            if (customAlarms.isEmpty()) {
                // Seeding runs whenever the repository returns no alarms at all. So deleting the
                // last alarm brings these three back on the very next refresh, and the empty-state
                // text in refreshUI rarely appears.
                val defaults = listOf(
                    CustomAlarm(time = "07:00", shiftType = "주간", isEnabled = true),
                    CustomAlarm(time = "15:00", shiftType = "석간", isEnabled = true),
                    CustomAlarm(time = "23:00", shiftType = "야간", isEnabled = true)
                )
                defaults.forEach { repository.addCustomAlarm(it) }
                // The list is reloaded instead of reusing the local default objects, so later
                // update and delete calls receive the rows as the repository returns them.
                customAlarms = repository.getAllCustomAlarms().toMutableList()
                
                // 알람 동기화
                syncAllAlarms(requireContext())
            }
            refreshUI()
        }
    }

    private fun updateMasterToggleUI(isOn: Boolean) {
        // Only the label's text and colors change here. The stored flag is not read, so callers
        // must pass the state they want shown.
        if (isOn) {
            binding.tvMasterStatus.text = "전체 알람 켜짐"
            binding.tvMasterStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
            binding.tvMasterStatus.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E3F2FD"))
        } else {
            binding.tvMasterStatus.text = "전체 알람 꺼짐"
            binding.tvMasterStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.shift_red))
            binding.tvMasterStatus.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFEBEE"))
        }
    }

    private fun setupListeners() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        binding.tvMasterStatus.setOnClickListener {
            // The new value comes from the stored flag, not from the label text. The apply() write
            // also triggers onSharedPreferenceChanged, which repaints the label a second time with
            // the same value.
            val newValue = !ShiftAlarmDefaults.isMasterAlarmEnabled(prefs)
            prefs.edit().putBoolean("master_alarm_enabled", newValue).apply()
            updateMasterToggleUI(newValue)
            val message = if (newValue) "전체 알람이 켜졌습니다." else "전체 알람이 꺼졌습니다."
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            
            // 마스터 스위치 상태 변경 시 알람 동기화
            lifecycleScope.launch {
                syncAllAlarms(requireContext())
            }
        }

        binding.btnAddCustomAlarm.setOnClickListener {
            // Opens as a new alarm, preset to 07:00 and the first shift. existingAlarm is null, so
            // saving adds a row and no delete button is shown.
            showEditDialog("새 알람 추가", "07:00", "주간", null, true)
        }

        binding.btnTestAlarm.setOnClickListener {
            scheduleTestAlarm(requireContext())
        }
    }

    private fun refreshUI() {
        // A save, delete or toggle may finish after the view is gone; onResume redraws the list.
        val container = _binding?.alarmListContainer ?: return
        container.removeAllViews()

        // This branch is reached only when customAlarms is empty, which refreshAlarmList normally
        // prevents by seeding the defaults.
        if (customAlarms.isEmpty()) {
            val tvEmpty = TextView(requireContext()).apply {
                text = "등록된 알람이 없습니다.\n아래 [새 알람 추가] 버튼을 눌러 추가해보세요."
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.text_tertiary))
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(40f), 0, dpToPx(40f))
            }
            container.addView(tvEmpty)
            return
        }

        // 1. 교대 근무 유형별로 그룹화
        val groupedAlarms = customAlarms.groupBy { alarm ->
            when (alarm.shiftType) {
                "주간" -> "주간"
                "석간" -> "석간"
                "야간" -> "야간"
                "주맞" -> "주간 맞교대"
                "야맞" -> "야간 맞교대"
                "주간 맞교대" -> "주간 맞교대"
                "야간 맞교대" -> "야간 맞교대"
                else -> "기타"
            }
        }

        // 2. 정해진 고정 순서(주-석-야-기타)대로 그룹 출력
        val order = listOf("주간", "석간", "야간", "주간 맞교대", "야간 맞교대", "기타")
        
        // groupBy keeps each group's alarms in repository order. Short labels such as 주맞 land in
        // the same group as their long forms, and any unknown shiftType falls under 기타. A group
        // missing from the map gets no header.
        order.forEach { groupName ->
            val groupList = groupedAlarms[groupName] ?: return@forEach
            if (groupList.isEmpty()) return@forEach

            // 그룹 헤더 생성
            val header = layoutInflater.inflate(R.layout.item_alarm_group_header, container, false)
            val ivExpand = header.findViewById<ImageView>(R.id.ivExpand)
            val tvGroupName = header.findViewById<TextView>(R.id.tvGroupName)
            val tvAlarmCount = header.findViewById<TextView>(R.id.tvAlarmCount)
            val groupSwitch = header.findViewById<MaterialSwitch>(R.id.groupSwitch)
            
            tvGroupName.text = "$groupName 알람"
            // For example, a group holding three alarms shows the text 3개 알람.
            tvAlarmCount.text = "${groupList.size}개 알람"
            
            // 그룹 스위치 상태 설정 (그룹 내 모든 알람이 켜져 있으면 ON)
            val isAllGroupEnabled = groupList.all { it.isEnabled }
            // The switch is checked only when every alarm in the group is enabled, so a single
            // disabled alarm shows the group as off. It is set before the listener is attached, so
            // this initial state writes nothing.
            groupSwitch.setChecked(isAllGroupEnabled)
            
            // 초기 접힘 상태에 따른 화살표 회전 상태 설정
            val isCollapsed = collapsedGroups.contains(groupName)
            // A rotation of 45 degrees marks an expanded group and 0 marks a folded one. The click
            // handler animates between the same two values.
            ivExpand.rotation = if (isCollapsed) 0f else 45f
            
            // 그룹 스위치 토글 리스너: 그룹 내 모든 알람 일괄 ON/OFF
            groupSwitch.setOnCheckedChangeListener { _, isChecked ->
                lifecycleScope.launch {
                    // Writes every alarm the group held when it was drawn, including those already
                    // in the target state, then syncs once and reloads. For example, a group of
                    // one enabled and one disabled alarm shows as off, and switching it on writes
                    // both alarms as enabled.
                    groupList.forEach { repository.updateCustomAlarm(it.copy(isEnabled = isChecked)) }
                    syncAllAlarms(requireContext())
                    refreshAlarmList()
                }
            }
            
            // 알람 아이템 컨테이너 (접기/펼치기)
            val itemContainer = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // The starting visibility comes from collapsedGroups, so a group folded before a
                // rebuild stays folded afterwards.
                visibility = if (isCollapsed) View.GONE else View.VISIBLE
            }

            // 그룹 헤더 클릭 리스너: 접기/펼치기
            header.setOnClickListener {
                // Reads the set at click time rather than the isCollapsed value captured at draw
                // time, because earlier clicks on this header may have changed it since.
                val isCurrentlyCollapsed = collapsedGroups.contains(groupName)
                
                // 부드러운 레이아웃 전환을 위해 TransitionManager 사용
                val transition = AutoTransition().apply {
                    duration = 250L
                    interpolator = AccelerateDecelerateInterpolator()
                }
                // Must be called before the visibility change below, so the transition records the
                // layout of the whole list both before and after, and rows beneath the group slide
                // instead of jumping.
                TransitionManager.beginDelayedTransition(container, transition)

                // 화살표 회전 애니메이션
                val targetRotation = if (isCurrentlyCollapsed) 45f else 0f
                ivExpand.animate()
                    .rotation(targetRotation)
                    .setDuration(250)
                    .setInterpolator(PathInterpolatorCompat.create(0.22f, 1f, 0.36f, 1f))
                    .start()

                if (isCurrentlyCollapsed) {
                    collapsedGroups.remove(groupName)
                    itemContainer.visibility = View.VISIBLE
                } else {
                    collapsedGroups.add(groupName)
                    itemContainer.visibility = View.GONE
                }
            }
            
            // The header is added before its item container, so each group's two views sit next to
            // each other in the list container.
            container.addView(header)
            
            // 3. 해당 그룹의 알람들 추가
            groupList.forEach { alarm ->
                val row = createAlarmRow(alarm.shiftType, alarm.time, alarm.isEnabled, true, alarm.snoozeInterval, alarm.snoozeRepeat, alarm.soundUri) { isToggle, isLongClick ->
                    if (isToggle) {
                        // 스위치 직접 토글은 DB와 즉시 연동
                        lifecycleScope.launch {
                            // The callback ignores isLongClick, so a long press takes the same
                            // path as a card click and opens the edit dialog; only a tap on the
                            // switch area reaches this branch. It flips the state captured when
                            // the row was drawn, and the reload afterwards redraws the row, so the
                            // next tap flips the current value.
                            repository.updateCustomAlarm(alarm.copy(isEnabled = !alarm.isEnabled))
                            syncAllAlarms(requireContext())
                            refreshAlarmList()
                        }
                    } else {
                        // 카드 클릭은 상세 설정 다이얼로그만 호출 (토글 상태 변경 안 함)
                        showEditDialog("사용자 알람", alarm.time, alarm.shiftType, alarm, false)
                    }
                }
                itemContainer.addView(row)
            }

            container.addView(itemContainer)
        }
    }

    /**
     * The row holds no state of its own. Each tap is reported through onAction as (isToggle,
     * isLongClick): (false, false) for a card click, (false, true) for a long press, and (true,
     * false) for the switch area.
     */
    private fun createAlarmRow(
        shiftName: String,
        time: String,
        isEnabled: Boolean,
        isMutable: Boolean,
        snoozeMin: Int,
        snoozeRepeat: Int,
        soundUri: String?,
        onAction: (isToggle: Boolean, isLongClick: Boolean) -> Unit
    ): View {
        // Inflated against the list container so it gets that container's layout params, but not
        // attached; refreshUI adds it to the group's item container.
        val row = layoutInflater.inflate(R.layout.item_alarm_unified, binding.alarmListContainer, false)
        
        // 리스트 클릭 시 접근성/포커스 개선
        row.isFocusable = true
        
        val shiftIndicator = row.findViewById<TextView>(R.id.shiftIndicator)
        val tvTime = row.findViewById<TextView>(R.id.tvTime)
        val tvAmPm = row.findViewById<TextView>(R.id.tvAmPm)
        val tvSummary = row.findViewById<TextView>(R.id.tvSummary)
        val alarmSwitch = row.findViewById<MaterialSwitch>(R.id.alarmSwitch)
        val layoutAlarmSwitch = row.findViewById<View>(R.id.layoutAlarmSwitch)

        // 1. 교대 아이콘 설정
        val shiftKorean = when (shiftName) {
            "주간" -> "주"
            "석간" -> "석"
            "야간" -> "야"
            "주간 맞교대" -> "주맞"
            "야간 맞교대" -> "야맞"
            "기타" -> "기타"
            else -> shiftName.take(1)
        }
        // Long labels map to short badge text. Any other label shows only its first character, so
        // a stored 주맞 appears as 주 and, by the color mapping below, is drawn in gray.
        shiftIndicator.text = shiftKorean

        // 교대 유형별 색상
        val colorRes = when (shiftName) {
            "주간" -> R.color.shift_lemon
            "석간" -> R.color.shift_seok
            "야간" -> R.color.shift_ya
            "주간 맞교대" -> R.color.shift_jumat
            "야간 맞교대" -> R.color.shift_yamat
            else -> R.color.shift_gray
        }
        
        // 테두리 모드 적용
        val colorValue = ContextCompat.getColor(requireContext(), colorRes)
        val strokeBg = ContextCompat.getDrawable(requireContext(), R.drawable.bg_shift_stroke_v4) as GradientDrawable
        // mutate() gives this row its own copy of the drawable's state, so setting the stroke
        // color does not recolor other views loaded from the same resource.
        strokeBg.mutate()
        strokeBg.setStroke(dpToPx(2.5f), colorValue)
        shiftIndicator.background = strokeBg
        shiftIndicator.setTextColor(colorValue)

        // 2. 시간 설정 (24시간제 -> 12시간제 포맷)
        try {
            val parts = time.split(":")
            val hour24 = parts[0].toInt()
            val min = parts[1].toInt()
            // Converts to a 12-hour clock with 12 standing in for 0. For example, 23:00 gives 23 %
            // 12 = 11, shown as 11:00 오후. 00:05 gives 0, shown as 12:05 오전. 12:30 gives 12, shown
            // as 12:30 오후.
            val hour12 = if (hour24 % 12 == 0) 12 else hour24 % 12
            val timeStr = String.format("%02d:%02d", hour12, min)
            tvTime.text = timeStr
            tvAmPm.text = if (hour24 < 12) "오전" else "오후"

            // 활성 상태에 따른 텍스트 색상 적용
            if (!isEnabled) {
                tvTime.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_tertiary))
                tvAmPm.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_tertiary))
                tvSummary.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_tertiary))
                shiftIndicator.alpha = 0.4f
            } else {
                tvTime.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                tvAmPm.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
                tvSummary.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
                shiftIndicator.alpha = 1.0f
            }
        } catch (e: Exception) {
            // A time without a colon or with a non-number makes the code above throw, so the raw
            // string is shown and the enabled/disabled colors are skipped, leaving the layout's
            // own colors.
            tvTime.text = time
        }

        // 3. 요약 및 소리 이름 설정 (캐시 사용)
        val tvSoundNameInternal = row.findViewById<TextView>(R.id.tvSoundName)
        val soundName = getSoundTitle(requireContext(), soundUri) // 캐시 함수 사용
        // 99 is the third repeat option offered in the dialog, and it is shown as 계속 instead of a
        // count. With the defaults, the summary reads 5분 간격, 3회.
        val repeatStr = if (snoozeRepeat == 99) "계속" else "${snoozeRepeat}회"
        tvSummary.text = "${snoozeMin}분 간격, $repeatStr"
        tvSoundNameInternal.text = soundName

        // 4. 클릭/롱클릭 핸들링: 카드 전용 핸들러 등록
        row.findViewById<View>(R.id.rowContents).apply {
            // 카드 본문만 사용자 알람 설정창 띄우기
            setOnClickListener { onAction(false, false) } 
            // 롱클릭: 기타 조작(필요 시)
            setOnLongClickListener { 
                onAction(false, true)
                // Returning true consumes the long press, so no click also fires when the finger
                // lifts.
                true 
            }
        }

        // 스위치 핸들러
        alarmSwitch.isChecked = isEnabled
        // Toggle taps are handled on this surrounding layout and reported through onAction. The
        // switch's checked state set above changes only when the list is rebuilt after the write.
        layoutAlarmSwitch.setOnClickListener {
            onAction(true, false)
        }

        return row
    }

    /**
     * 시스템 기본 알람음 URI 반환
     *
     * @param context Context
     * @return 시스템 기본 알람음 URI 문자열
     */
    private fun getDefaultAlarmUri(context: Context): String {
        // 1. 시스템 기본 알람음 URI 시도
        val systemAlarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI
        // The settings constant is checked first; the RingtoneManager lookups for alarm,
        // notification and ringtone sounds run only when it is null.
        if (systemAlarmUri != null) {
            Log.d("ShiftAlarm", "시스템 기본 알람음 URI: $systemAlarmUri")
            return systemAlarmUri.toString()
        }
        
        // 2. fallback 1: 시스템 기본 알람음
        val fallbackAlarmUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_ALARM
        )
        if (fallbackAlarmUri != null) {
            Log.d("ShiftAlarm", "Fallback 알람음 URI: $fallbackAlarmUri")
            return fallbackAlarmUri.toString()
        }
        
        // 3. fallback 2: 시스템 기본 알림음 (알람음이 없을 경우)
        val notificationUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
        )
        if (notificationUri != null) {
            Log.w("ShiftAlarm", "알람음 없음, 알림음 사용: $notificationUri")
            return notificationUri.toString()
        }
        
        // 4. fallback 3: 시스템 기본 벨소리
        val ringtoneUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_RINGTONE
        )
        if (ringtoneUri != null) {
            Log.w("ShiftAlarm", "알림음 없음, 벨소리 사용: $ringtoneUri")
            return ringtoneUri.toString()
        }
        
        // 5. 최종 fallback: 빈 문자열
        Log.e("ShiftAlarm", "어떤 기본 소리도 찾을 수 없음")
        // Callers get an empty string rather than null. updateSoundName and getSoundTitle both
        // show 기본 알람음 for it.
        return ""
    }

    /**
     * Every choice lives in local variables captured by the click lambdas, and nothing is stored
     * until save or delete. Each of those writes to the repository, syncs, dismisses and reloads
     * the list. isNew selects add versus update and hides or shows delete, and existingAlarm
     * supplies the starting snooze values and sound.
     */
    private fun showEditDialog(title: String, currentTime: String, shiftType: String, existingAlarm: CustomAlarm?, isNew: Boolean) {
        // Inflated with no parent, because the dialog becomes the view's parent through setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_alarm_edit_spinner, null)
        val dialog = AlertDialog.Builder(requireContext(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The transparent window background and match-parent size let the inflated layout fill the
        // screen with its own background.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val timePicker = dialogView.findViewById<TimePicker>(R.id.timePicker)
        val tvSoundName = dialogView.findViewById<TextView>(R.id.tvSoundName)
        // onActivityResult writes the picked sound's title through this reference, and the dismiss
        // listener clears it.
        tvSoundNameReference = tvSoundName  // 전역 참조 저장 (onActivityResult 업데이트용)
        val btnSelectSound = dialogView.findViewById<View>(R.id.btnSelectSound)
        val btnDelete = dialogView.findViewById<Button>(R.id.btnDelete)
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancel)
        val btnSave = dialogView.findViewById<View>(R.id.btnSave)

        // 스누즈 설정 변수 (기본값 또는 기존값)
        var selectedSnooze = existingAlarm?.snoozeInterval ?: 5
        // These starting values of 5 and 3 are the same defaults that migration applies to entries
        // missing these fields.
        var selectedRepeat = existingAlarm?.snoozeRepeat ?: 3
        var currentPreAlarm = 15  // 사전 알람 시간 (분), 기본값 15분
        // Accepts both short and long shift labels, and anything else becomes 기타. For example, an
        // alarm stored as 주맞 opens with 주간 맞교대 selected, and saving writes the long form back.
        var selectedShift = when (shiftType) {
            "주" -> "주간"
            "석" -> "석간"
            "야" -> "야간"
            "주맞" -> "주간 맞교대"
            "야맞" -> "야간 맞교대"
            "주간" -> "주간"
            "석간" -> "석간"
            "야간" -> "야간"
            "주간 맞교대" -> "주간 맞교대"
            "야간 맞교대" -> "야간 맞교대"
            else -> "기타"
        }

        // 소리 이름 표시 (URI가 없으면 기본 알람음)
        fun updateSoundName(tv: TextView, uriStr: String?) {
            // The literal text "null" is treated the same as a missing URI.
            if (uriStr.isNullOrEmpty() || uriStr == "null") {
                tv.text = "기본 알람음"
            } else {
                try {
                    val ringtone = RingtoneManager.getRingtone(requireContext(), Uri.parse(uriStr))
                    // If getRingtone returns null or the title lookup throws, the generic label
                    // 알람음 is shown.
                    val title = ringtone?.getTitle(requireContext()) ?: "알람음"
                    tv.text = title
                } catch (e: Exception) {
                    tv.text = "알람음"
                }
            }
        }
        
        // 신규 알람이거나 기존 알람의 soundUri가 없으면 시스템 기본 알람음 사용
        var soundUri = existingAlarm?.soundUri
        val shouldUseDefault = soundUri.isNullOrEmpty() || soundUri == "null"
        // A new alarm always starts on the system default sound. An existing one keeps its URI
        // unless it is empty or the text "null". For example, editing an alarm whose soundUri is
        // null shows the default sound, and saving stores the default URI in place of null.
        if (isNew || shouldUseDefault) {
            soundUri = getDefaultAlarmUri(requireContext())
            Log.d("ShiftAlarm", "기본 알람음 설정: $soundUri (isNew=$isNew, isExistingUriEmpty=$shouldUseDefault)")
        }
        currentDialogSoundUri = soundUri
        
        // Null/빈 문자열 최종 검증
        if (soundUri.isNullOrEmpty()) {
            currentDialogSoundUri = getDefaultAlarmUri(requireContext())
            Log.w("ShiftAlarm", "soundUri가 비어있어 기본값으로 재설정: $currentDialogSoundUri")
        }
        
        // 시스템 알람 볼륨 설정
        try {
            val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
            
            // 알람 볼륨이 0이거나, 신규 알람인 경우 최대치로 설정
            if (isNew || currentVolume == 0) {
                // Opening the dialog for a new alarm, or for any alarm while the alarm stream is
                // at 0, sets the device-wide alarm volume to its maximum. The 0 flag shows no
                // volume UI. If the system refuses the change, the failure is only logged and the
                // dialog opens anyway.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    maxVolume,
                    0  // 플래그 없음 (UI 표시 안 함)
                )
                Log.d("ShiftAlarm", "알람 스트림 볼륨 최대치($maxVolume)로 초기화 완료")
            }
        } catch (e: Exception) {
            Log.w("ShiftAlarm", "알람 볼륨 설정 실패", e)
        }

        // Runs after both default checks, so the label matches the URI that save will store.
        updateSoundName(tvSoundName, currentDialogSoundUri)

        // 스누즈 UI 갱신
        val snoozeViews = listOf(
            dialogView.findViewById<TextView>(R.id.snooze5),
            dialogView.findViewById<TextView>(R.id.snooze10),
            dialogView.findViewById<TextView>(R.id.snooze15),
            dialogView.findViewById<TextView>(R.id.snooze30)
        )
        val repeatViews = listOf(
            dialogView.findViewById<TextView>(R.id.repeat3),
            dialogView.findViewById<TextView>(R.id.repeat5),
            dialogView.findViewById<TextView>(R.id.repeatForever)
        )
        val snoozeValues = listOf(5, 10, 15, 30)
        // Each value list lines up with its view list by index (snooze5 with 5, repeatForever with
        // 99), so reordering one list without the other would attach the wrong value to a pill.
        val repeatValues = listOf(3, 5, 99)

        // If the starting value is not in the list, such as a migrated interval of 7, no pill is
        // highlighted, and saving without a tap keeps 7.
        fun updateSnoozeUI() {
            snoozeViews.forEachIndexed { index, tv ->
                val isSelected = snoozeValues[index] == selectedSnooze
                tv.setBackgroundResource(if (isSelected) R.drawable.bg_pill_rect_selected else R.drawable.bg_pill_rect_unselected)
                tv.setTextColor(ContextCompat.getColor(requireContext(), if (isSelected) R.color.white else R.color.text_secondary))
            }
        }

        fun updateRepeatUI() {
            repeatViews.forEachIndexed { index, tv ->
                val isSelected = repeatValues[index] == selectedRepeat
                tv.setBackgroundResource(if (isSelected) R.drawable.bg_pill_rect_selected else R.drawable.bg_pill_rect_unselected)
                tv.setTextColor(ContextCompat.getColor(requireContext(), if (isSelected) R.color.white else R.color.text_secondary))
            }
        }
        
        // 사전 알람 UI
        val preAlarmViews = listOf(
            dialogView.findViewById<TextView>(R.id.preAlarmOff),
            dialogView.findViewById<TextView>(R.id.preAlarm5),
            dialogView.findViewById<TextView>(R.id.preAlarm10),
            dialogView.findViewById<TextView>(R.id.preAlarm15),
            dialogView.findViewById<TextView>(R.id.preAlarm30)
        )
        // Lines up with preAlarmViews by index, with 0 standing for the off pill.
        val preAlarmValues = listOf(0, 5, 10, 15, 30)
        
        fun updatePreAlarmUI() {
            preAlarmViews.forEachIndexed { index, tv ->
                val isSelected = preAlarmValues[index] == currentPreAlarm
                tv.setBackgroundResource(if (isSelected) R.drawable.bg_pill_rect_selected else R.drawable.bg_pill_rect_unselected)
                tv.setTextColor(ContextCompat.getColor(requireContext(), if (isSelected) R.color.white else R.color.text_secondary))
            }
        }

        val shiftSelectorCard = dialogView.findViewById<View>(R.id.cardShiftSelector)

        // 교대 근무 선택기 노출
        shiftSelectorCard.visibility = View.VISIBLE

        val shiftViews = listOf(
            dialogView.findViewById<TextView>(R.id.btnShiftJu),
            dialogView.findViewById<TextView>(R.id.btnShiftSeok),
            dialogView.findViewById<TextView>(R.id.btnShiftYa),
            dialogView.findViewById<TextView>(R.id.btnShiftJuMat),
            dialogView.findViewById<TextView>(R.id.btnShiftYaMat),
            dialogView.findViewById<TextView>(R.id.btnShiftEtc)
        )
        // Lines up with shiftViews by index, and uses the same labels that refreshUI groups by.
        val shiftValues = listOf("주간", "석간", "야간", "주간 맞교대", "야간 맞교대", "기타")

        // The selected chip gets a filled circle in its shift color, and every other chip gets a
        // 1.5dp outline in that color with matching text.
        fun updateShiftUI() {
            shiftViews.forEachIndexed { index, tv ->
                val isSelected = shiftValues[index] == selectedShift
                val colorRes = when (shiftValues[index]) {
                    "주간" -> R.color.shift_lemon
                    "석간" -> R.color.shift_seok
                    "야간" -> R.color.shift_ya
                    "주간 맞교대" -> R.color.shift_jumat
                    "야간 맞교대" -> R.color.shift_yamat
                    else -> R.color.shift_gray
                }
                val colorValue = ContextCompat.getColor(requireContext(), colorRes)

                if (isSelected) {
                    val circleBg = ContextCompat.getDrawable(requireContext(), R.drawable.bg_shift_circle_v4) as GradientDrawable
                    circleBg.mutate()
                    circleBg.setColor(colorValue)
                    tv.background = circleBg
                    
                    // Only the 야간 chip gets white text on its fill; every other selected chip gets
                    // black.
                    val textColorId = if (shiftValues[index] == "야간") R.color.white else R.color.black
                    tv.setTextColor(ContextCompat.getColor(requireContext(), textColorId))
                } else {
                    val strokeBg = ContextCompat.getDrawable(requireContext(), R.drawable.bg_shift_stroke_v4) as GradientDrawable
                    strokeBg.mutate()
                    strokeBg.setStroke(dpToPx(1.5f), colorValue)
                    tv.background = strokeBg
                    
                    tv.setTextColor(colorValue)
                }
            }
        }

        // The edit title uses the raw shiftType, so an alarm stored as 주맞 shows 주맞 알람 수정.
        dialogTitle.text = if (isNew) "새 알람 추가" else "$shiftType 알람 수정"
        timePicker.setIs24HourView(false)

        // currentTime must be in HH:MM form. A value without a colon or with non-numeric parts
        // throws here, before the dialog is shown, because nothing catches it.
        val timeParts = currentTime.split(":")
        timePicker.hour = timeParts[0].toInt()
        timePicker.minute = timeParts[1].toInt()

        updateSnoozeUI()
        // Each tap sets the value and then repaints the whole set, so exactly one listed pill is
        // highlighted afterwards.
        snoozeViews.forEachIndexed { index, tv ->
            tv.setOnClickListener {
                selectedSnooze = snoozeValues[index]
                updateSnoozeUI()
            }
        }

        updateRepeatUI()
        repeatViews.forEachIndexed { index, tv ->
            tv.setOnClickListener {
                selectedRepeat = repeatValues[index]
                updateRepeatUI()
            }
        }
        
        // 사전 알람 선택
        updatePreAlarmUI()
        preAlarmViews.forEachIndexed { index, tv ->
            tv.setOnClickListener {
                currentPreAlarm = preAlarmValues[index]
                updatePreAlarmUI()
            }
        }

        updateShiftUI()
        shiftViews.forEachIndexed { index, tv ->
            tv.setOnClickListener {
                selectedShift = shiftValues[index]
                updateShiftUI()
            }
        }

        btnSelectSound.setOnClickListener {
            // Opens the system picker limited to alarm sounds, preselecting the current URI and
            // hiding the silent choice, so a picked result always carries a sound.
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentDialogSoundUri?.let { Uri.parse(it) })
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            }
            startActivityForResult(intent, 100)
        }

        if (!isNew) {
            btnDelete.visibility = View.VISIBLE
            btnDelete.setOnClickListener {
                // Deletes, syncs, then dismisses and reloads. If existingAlarm were null, only the
                // sync and refresh would run.
                lifecycleScope.launch {
                    existingAlarm?.let { repository.deleteCustomAlarm(it) }
                    syncAllAlarms(requireContext())
                    dialog.dismiss()
                    refreshAlarmList()
                }
            }
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            val hour = timePicker.hour
            val minute = timePicker.minute
            // The picker returns the hour in 24-hour form even though it displays a 12-hour clock,
            // so 7 PM is saved as 19:00.
            val timeStrResult = String.format("%02d:%02d", hour, minute)
            lifecycleScope.launch {
                // New alarms are always saved as enabled. An edit keeps the existing enabled flag,
                // because copy leaves fields it is not given untouched.
                if (isNew) {
                    repository.addCustomAlarm(
                        CustomAlarm(
                            time = timeStrResult,
                            shiftType = selectedShift,
                            isEnabled = true,
                            soundUri = currentDialogSoundUri,
                            snoozeInterval = selectedSnooze,
                            snoozeRepeat = selectedRepeat
                        )
                    )
                } else if (existingAlarm != null) {
                    repository.updateCustomAlarm(
                        existingAlarm.copy(
                            time = timeStrResult,
                            shiftType = selectedShift,
                            soundUri = currentDialogSoundUri,
                            snoozeInterval = selectedSnooze,
                            snoozeRepeat = selectedRepeat
                        )
                    )
                }
                syncAllAlarms(requireContext())
                dialog.dismiss()
                refreshAlarmList()
            }
        }

        // 다이얼로그 닫힐 때 참조 정리
        dialog.setOnDismissListener {
            // Only the view reference is cleared. currentDialogSoundUri keeps its value until the
            // next dialog sets its own.
            tvSoundNameReference = null
        }
        
        dialog.show()
    }

    private fun dpToPx(dp: Float): Int {
        // Truncates toward zero, so 2.5dp is 5px at density 2.0 and 3.75, stored as 3px, at
        // density 1.5.
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result that carries a URI becomes the dialog's sound. A cancelled picker, or a
        // result without a URI, leaves the current choice as it was.
        if (resultCode == Activity.RESULT_OK) {
            val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                currentDialogSoundUri = uri.toString()
                // 다이얼로그가 열려있을 때만 UI 업데이트
                try {
                    val ringtone = RingtoneManager.getRingtone(requireContext(), uri)
                    // If getRingtone returns null, calling getTitle throws, and the catch shows
                    // 사용자 지정음 instead. When no dialog is open, the reference is null and only
                    // currentDialogSoundUri changes.
                    val title = ringtone.getTitle(requireContext())
                    tvSoundNameReference?.text = title
                } catch (e: Exception) {
                    tvSoundNameReference?.text = "사용자 지정음"
                }
            }
        }
    }

    /**
     * 소리 이름을 조회하고 캐시에 저장
     */
    private fun getSoundTitle(context: Context, soundUri: String?): String {
        // 이미 캐시에 있으면 즉시 반환
        if (soundTitleCache.containsKey(soundUri)) {
            // containsKey is used so that a cached null key still hits. null, the empty string and
            // "null" are cached as three separate entries, all holding 기본 알람음.
            return soundTitleCache[soundUri]!!
        }
        
        val title = if (soundUri.isNullOrEmpty() || soundUri == "null") {
            "기본 알람음"
        } else {
            try {
                val ringtone = RingtoneManager.getRingtone(
                    context,
                    Uri.parse(soundUri)
                )
                ringtone?.getTitle(context) ?: "알람음"
            } catch (e: Exception) {
                "알람음"
            }
        }
        
        // 캐시에 저장
        soundTitleCache[soundUri] = title
        // Failed lookups are cached too, so a URI that once produced 알람음 keeps that label for the
        // life of this fragment.
        return title
    }

}
