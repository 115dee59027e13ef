package com.nx.android.appstate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.R
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.PrefsStore
import com.nx.android.data.porting.BuildSessionRepository
import com.nx.android.domain.GameConfig
import com.nx.android.domain.PortEvents
import com.nx.android.domain.porting.BuildSession
import com.nx.android.domain.porting.PortPhase
import com.nx.android.domain.porting.PortPhaseTransitions
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Держит состояние порта на уровне приложения: фазу, стадию, прогресс, пути результата,
 * лог и историю сборок.
 */
@Singleton
class PortState @Inject constructor(
  private val prefs: PrefsStore,
  private val locale: AppLocale,
  private val sessions: BuildSessionRepository,
) {
  var phase by mutableStateOf(PortPhase.IDLE)
    private set

  /** имя входного файла — чтобы в логе показать, какую игру ты портируешь */
  var gameFile by mutableStateOf("")
    private set

  var stageOf by mutableStateOf(0)
    private set
  var stages by mutableStateOf(0)
    private set
  var stageName by mutableStateOf("")
    private set

  /** шаг и подробности текущей стадии */
  var stageStep by mutableStateOf("")
    private set
  var stageNote by mutableStateOf("")
    private set
  var progress by mutableStateOf(0f)
    private set

  var apkPath by mutableStateOf("")
    private set
  var dataPath by mutableStateOf("")
    private set
  var startedAt by mutableStateOf(0L)
    private set
  var log by mutableStateOf(listOf<String>())
    private set

  /** история сборок, не больше 20 записей при локальном дополнении */
  var history by mutableStateOf(listOf<Record>())
    private set

  /** id записи текущей сборки в [BuildSessionRepository]; пусто вне сборки */
  var buildId by mutableStateOf("")
    private set

  data class Record(
    val game: String,
    val phase: PortPhase,
    val out: String,
    val startedAt: Long,
    val seconds: Long,
    // id сессии и её конфиг; у записей, добавленных без сессии, пусто
    val id: String = "",
    val config: GameConfig? = null,
    val legacy: Boolean = false,
    val logAvailable: Boolean = true,
  )

  val running: Boolean get() = phase == PortPhase.RUNNING

  /** путь к APK, а если его нет — к данным */
  val outPath: String get() = apkPath.ifEmpty { dataPath }

  /**
   * Загружает историю из репозитория и, если прошлый порт не завершился
   * (осталась отметка в настройках или незавершённая сессия), помечает его прерванным.
   */
  fun attach() {
    history = sessions.load().map { toRecord(it) }
    // A build still running in this process is live, so it must not be marked interrupted.
    if (phase == PortPhase.RUNNING) return
    if (prefs.str("port.running").isNotEmpty() || sessions.sessions.value.any { !it.terminal }) {
      markInterrupted()
    }
  }

  /**
   * Если в настройках осталась отметка «running» или есть незавершённая сессия —
   * завершает её как прерванную.
   */
  fun markInterrupted() {
    // The game comes from the preference marker first, else from the first unfinished session;
    // with neither, there is nothing to close.
    val session = sessions.sessions.value.firstOrNull { !it.terminal }
    val game = prefs.str("port.running").ifEmpty { session?.game.orEmpty() }
    if (game.isEmpty()) return
    // If the transition would keep a non-idle phase unchanged, there is no build to end here.
    if (PortPhaseTransitions.interrupted(phase, true) == phase && phase != PortPhase.IDLE) return
    session?.let {
      buildId = it.id
      gameFile = it.game
      dataPath = it.output
      startedAt = it.startedAt
    }
    // The stored start time wins over the session's, so the duration counts from when begin() ran.
    prefs.str("port.startedAt").toLongOrNull()?.let { startedAt = it }
    // Without a session there is no repository record, so a legacy one is recovered to give end()
    // an id to update.
    if (buildId.isEmpty()) {
      val recovered = sessions.recoverLegacyInterrupted(game, startedAt)
      buildId = recovered.id
      gameFile = game
    }
    end(PortPhase.INTERRUPTED, game)
  }

  /**
   * @param config конфигурация запуска портера, сохраняется в создаваемой [BuildSession]
   */
  fun begin(game: String, config: GameConfig = GameConfig()) {
    val session = sessions.create(game, config)
    history = sessions.load().map { toRecord(it) }
    phase = PortPhase.RUNNING
    buildId = session.id
    gameFile = game
    // Stage fields and result paths are reset so nothing from the previous build shows up.
    stageOf = 0; stages = 0; stageName = ""; stageStep = ""; stageNote = ""; progress = 0f; apkPath = ""; dataPath = ""
    log = listOf()
    startedAt = session.startedAt
    // This marker outlives the process, so attach() can spot a build that never reached end().
    prefs.put("port.running", game)
    prefs.put("port.startedAt", startedAt.toString())
    say(locale.str(R.string.port_begin, game))
  }

  /**
   * Разбирает строку вывода портера: распознанные события меняют состояние,
   * всё остальное уходит в лог как есть.
   */
  fun onLine(line: String) {
    // Lines that are not events go to the log unchanged.
    val event = PortEvents.parse(line) ?: run { say(line); return }
    when (event.kind) {
      "say" -> say(event.message)
      "progress" -> {
        // A negative fraction keeps the last progress value.
        if (event.frac >= 0f) progress = event.frac
        if (event.name.isNotEmpty()) stageName = event.name
        // в лог пишем только смену шага или заметки, а не каждый тик
        if (event.step.isNotEmpty() && event.step != stageStep) { stageStep = event.step; say("  · $stageName ${stageStep}") }
        if (event.note.isNotEmpty() && event.note != stageNote) { stageNote = event.note; say("  · $stageName ${stageNote}") }
      }
      "stage" -> {
        stageOf = event.stage; stages = event.stages; stageName = event.name
        stageStep = ""; stageNote = ""
        sessions.update(buildId) { it.copy(stage = stageName) }
        say(locale.str(R.string.port_log_stage, event.stage, event.stages, event.name))
      }
      "result" -> {
        apkPath = event.apk
        dataPath = event.data
        progress = 1f
        sessions.update(buildId) { it.copy(output = outPath, progress = 1f) }
      }
    }
  }

  fun finish() {
    // Whether the build produced output is passed to the transition to choose the next phase.
    val next = PortPhaseTransitions.finish(phase, outPath.isNotEmpty())
    if (next == phase) return
    end(next)
  }

  fun cancel() {
    val next = PortPhaseTransitions.cancel(phase)
    if (next == phase) return
    end(next)
  }

  private fun end(p: PortPhase, gameOverride: String = "") {
    // For example, a start 90,500 ms ago gives 90 seconds. An unknown start of 0 gives 0.
    val sec = if (startedAt > 0L) (System.currentTimeMillis() - startedAt) / 1000 else 0L
    val name = gameOverride.ifEmpty { gameFile }
    phase = p
    // The markers are cleared before logging, so the next attach() will not report this build as
    // interrupted.
    startedAt = 0L
    prefs.put("port.running", null)
    prefs.put("port.startedAt", null)
    // For any other phase the method returns early, with no log line, no session update, and
    // buildId kept.
    val tag = when (p) {
      PortPhase.DONE -> locale.str(R.string.port_done_path, outPath)
      PortPhase.FAILED -> locale.str(R.string.port_failed_no_artifact)
      PortPhase.CANCELLED -> locale.str(R.string.common_cancelled)
      PortPhase.INTERRUPTED -> locale.str(R.string.port_interrupted, name)
      else -> return
    }
    // This runs while buildId is still set, so the closing line goes into the session's log.
    say(tag)
    // фиксируем итог в сессии и пересобираем историю из репозитория
    if (buildId.isNotEmpty()) {
      sessions.update(buildId) { it.copy(phase = p, output = outPath, seconds = sec) }
      history = sessions.load().map { toRecord(it) }
    }
    // запись с этим id уже есть в истории — дубль не добавляем
    if (name.isNotEmpty()) {
      // Otherwise the start is derived back from the duration: sec 90 gives now − 90,000 ms.
      // History is capped at 20.
      if (history.any { it.id == buildId }) buildId = ""
      else history = (listOf(Record(name, p, outPath, System.currentTimeMillis() - sec * 1000, sec, buildId)) + history).take(20)
    }
    buildId = ""
  }

  fun say(s: String) {
    // Only the last 400 lines are kept in memory.
    log = (log + s).takeLast(400)
    // с сессией строки уходят в её лог, иначе в общий AppLog
    if (buildId.isNotEmpty()) sessions.append(buildId, s) else AppLog.line(s)
  }

  /**
   * Only the in-memory lines are cleared. Session logs and AppLog keep theirs.
   */
  fun clearLog() { log = listOf() }

  private fun toRecord(s: BuildSession): Record =
    Record(s.game, s.phase, s.output, s.startedAt, s.seconds, s.id, s.config, s.legacy, s.logAvailable)
}
