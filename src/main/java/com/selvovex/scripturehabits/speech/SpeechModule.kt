/*
 * Connects JavaScript to two speech back ends: the platform text-to-speech engine, and a chain of
 * MediaPlayer clips streamed from URLs and played one after another. Both report progress to
 * JavaScript as "SpeechProgress" events that carry a type and a piece id, and both share one set
 * of media attributes and one audio-focus request. Clip state is changed through the main-looper
 * handler, and a generation counter lets callbacks from players of a replaced queue recognise
 * themselves and do nothing. A sleep timer fades clip volume and then stops everything. The
 * companion object passes lock-screen commands to the newest module, or parks a `play` when no
 * JavaScript bridge can take it.
 */
package com.selvovex.scripturehabits.speech

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale

class SpeechModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * React Native exposes the module to JavaScript under this name.
   */
  override fun getName(): String = "Speech"

  private val audioManager =
    reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * The text-to-speech engine, the focus request and every MediaPlayer all use these attributes.
   */
  private val speechAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

  /**
   * This is only filled on API 26 and up, so that abandonFocus can hand back the same request
   * object it registered.
   */
  private var focusRequest: AudioFocusRequest? = null

  // TextToSpeech is initialized asynchronously. Calls that arrive before the
  // engine is ready are queued here and flushed once init completes.
  private var textToSpeech: TextToSpeech? = null
  /**
   * While the engine is starting, both flags are false; after init exactly one of them becomes
   * true.
   */
  private var isReady = false
  private var initFailed = false
  private val waitingForEngine = mutableListOf<() -> Unit>()

  /**
   * Once init has ended, ready or failed, the action runs at once. Otherwise it is queued, and the
   * engine is created only on the first queued call, because a non-null textToSpeech means init
   * is already running. On a failed init the queue is still flushed, so every action must check
   * isReady itself. JavaScript's calls and the init callback come on different threads, so the
   * queue is only touched under this module's lock.
   */
  @Synchronized
  private fun withEngine(action: () -> Unit) {
    if (isReady || initFailed) {
      action()
      return
    }
    waitingForEngine.add(action)
    if (textToSpeech != null) return
    textToSpeech = TextToSpeech(reactContext.applicationContext) { status ->
      if (status == TextToSpeech.SUCCESS) {
        val tts = textToSpeech!!
        // Media-channel attributes keep speech at media volume.
        tts.setAudioAttributes(speechAttributes)
        val systemLocale = Locale.getDefault()
        // Any English system locale, such as en_GB, is kept; every other language falls back to US
        // English.
        tts.language = if (systemLocale.language == "en") systemLocale else Locale.US
        tts.setOnUtteranceProgressListener(progressListener)
        isReady = true
      } else {
        initFailed = true
      }
      // The queue is copied and cleared first, so it is empty before any action runs.
      val queued = synchronized(this@SpeechModule) {
        waitingForEngine.toList().also { waitingForEngine.clear() }
      }
      queued.forEach { it() }
    }
  }

  /**
   * The id may be null, as it is for "interrupted" and "sleep" events. When no React instance is
   * active, the event is dropped.
   */
  private fun emit(type: String, id: String?) {
    val params = Arguments.createMap().apply {
      putString("type", type)
      putString("id", id)
    }
    if (reactContext.hasActiveReactInstance()) {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("SpeechProgress", params)
    }
  }

  /**
   * The utterance ids are the piece ids passed to speak, so JavaScript can match events to pieces.
   * Both onError overloads report the same "error" event.
   */
  private val progressListener = object : UtteranceProgressListener() {
    override fun onStart(utteranceId: String) = emit("start", utteranceId)
    override fun onDone(utteranceId: String) = emit("done", utteranceId)
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String) = emit("error", utteranceId)
    override fun onError(utteranceId: String, errorCode: Int) = emit("error", utteranceId)
  }

  /**
   * The result of the focus request is ignored. On API 26 and up each call builds a new request
   * and replaces the stored one.
   */
  private fun requestFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(speechAttributes)
        .setOnAudioFocusChangeListener(focusListener)
        .build()
      focusRequest = request
      audioManager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        focusListener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN
      )
    }
  }

  private fun abandonFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      focusRequest = null
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(focusListener)
    }
  }

  // Losing focus, transient or permanent, stops playback and tells JS that
  // the reading was interrupted.
  private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
    when (change) {
      // Other focus changes, such as regaining focus or ducking, are ignored. Clip release goes
      // through the main handler like every other clip-state change.
      AudioManager.AUDIOFOCUS_LOSS,
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
        textToSpeech?.stop()
        mainHandler.post { releaseClips() }
        emit("interrupted", null)
      }
    }
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    // This resolves false after a failed init instead of rejecting.
    withEngine { promise.resolve(isReady && !initFailed) }
  }

  @ReactMethod
  fun speak(pieces: ReadableArray, rate: Double, promise: Promise) {
    withEngine {
      val tts = textToSpeech
      if (!isReady || tts == null) {
        promise.reject("unavailable", "Text-to-speech is not available on this phone.")
        return@withEngine
      }
      // Stopping clears utterances left from an earlier call, and the clips are released so the
      // two back ends never play at once.
      tts.stop()
      mainHandler.post { releaseClips() }
      tts.setSpeechRate(rate.toFloat())
      requestFocus()
      for (index in 0 until pieces.size()) {
        // A piece with no map, id or text is skipped. The promise resolves once everything is
        // queued, not when speech ends; the end arrives through events.
        val piece = pieces.getMap(index) ?: continue
        val id = piece.getString("id") ?: continue
        val text = piece.getString("text") ?: continue
        // Pieces queue behind each other; the engine was stopped above.
        tts.speak(text, TextToSpeech.QUEUE_ADD, Bundle(), id)
      }
      promise.resolve(true)
    }
  }

  // ── Streamed audio ────────────────────────────────────────────────────────
  // Clips arrive as URLs, one per reading piece, played in sequence. The next
  // clip is prepared ahead while the current one plays.
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Holds one MediaPlayer and its playback state. attempt counts retries, starting at 0.
   * startOffsetMs is a seek that waits until the player is prepared; with offsetFromEnd it is
   * measured back from the clip's duration.
   */
  private class ClipSlot(val index: Int, val player: MediaPlayer, val attempt: Int) {
    var isPrepared = false
    var isReleased = false
    var playWhenReady = false
    var startOffsetMs = 0
    var offsetFromEnd = false
  }

  private var clipQueue: List<Pair<String, String>> = emptyList() // (id, url)
  private var clipSpeed = 1f
  private var currentClip: ClipSlot? = null
  private var upcomingClip: ClipSlot? = null
  /**
   * releaseClips increments this number. Each listener compares the generation it captured with
   * the current one and ignores events from an earlier queue.
   */
  private var clipGeneration = 0
  private var isClipPaused = false
  // Sleep timer: fade out over the last 6 s, then stop.
  private var sleepRunnable: Runnable? = null
  private var clipVolume = 1f
  /**
   * With a 2000 ms base, attempts 0, 1 and 2 retry after 2000, 4000 and 6000 ms; attempt 3 gives
   * up.
   */
  private val maxClipRetries = 3
  private val clipRetryDelayMs = 2000L

  init {
    // Each new instance replaces the previous one as the target for remote commands.
    activeModule = this
  }

  /**
   * The generation is bumped before the players are released, so queued callbacks and delayed
   * retries from these slots stop themselves.
   */
  private fun releaseClips() {
    clipGeneration++
    listOfNotNull(currentClip, upcomingClip).filter { !it.isReleased }.forEach {
      it.isReleased = true
      try {
        it.player.reset()
        it.player.release()
      } catch (e: Exception) {
        // The player may already be in an unusable state.
      }
    }
    currentClip = null
    upcomingClip = null
    isClipPaused = false
  }

  private fun onClipFailed(slot: ClipSlot, generation: Int) {
    if (slot.isReleased) return
    slot.isReleased = true
    slot.player.release()
    if (upcomingClip == slot) {
      // Look-ahead failures stay silent — the current piece is still playing.
      // The clip is prepared again when its turn comes.
      upcomingClip = null
      return
    }
    if (currentClip != slot) return
    // Reaching this point means the slot is the current clip, so its index is a valid position in
    // clipQueue.
    val pieceId = clipQueue[slot.index].first
    if (slot.attempt < maxClipRetries) {
      // Network clips may fail transiently, so retry with a growing delay.
      emit("waiting", pieceId)
      mainHandler.postDelayed({
        // A retry is dropped if the queue was replaced or another clip became current during the
        // delay.
        if (generation != clipGeneration || currentClip != slot) return@postDelayed
        val retry = prepareClip(slot.index, generation, slot.attempt + 1)
        retry.playWhenReady = true
        // The retry carries over any seek that had not yet been applied, so a failed jump still
        // lands at the same position.
        retry.startOffsetMs = slot.startOffsetMs
        retry.offsetFromEnd = slot.offsetFromEnd
        currentClip = retry
      }, clipRetryDelayMs * (slot.attempt + 1))
    } else {
      currentClip = null
      emit("error", pieceId)
      releaseClips()
      abandonFocus()
    }
  }

  /**
   * The player is prepared asynchronously. Listeners start it only if playWhenReady is set, and on
   * completion they advance to index + 1 with the same generation.
   */
  private fun prepareClip(index: Int, generation: Int, attempt: Int = 0): ClipSlot {
    val (id, uri) = clipQueue[index]
    val player = MediaPlayer()
    val slot = ClipSlot(index, player, attempt)
    player.setAudioAttributes(speechAttributes)
    player.setOnPreparedListener {
      if (generation != clipGeneration) return@setOnPreparedListener
      slot.isPrepared = true
      if (slot.playWhenReady) startClip(slot, generation)
    }
    player.setOnErrorListener { _, _, _ ->
      if (generation == clipGeneration) onClipFailed(slot, generation)
      true // error handled; consume it
    }
    player.setOnCompletionListener {
      if (generation != clipGeneration) return@setOnCompletionListener
      emit("done", id)
      slot.isReleased = true
      player.release()
      currentClip = null
      // playClipAt abandons focus once the index passes the end of the queue.
      playClipAt(index + 1, generation)
    }
    try {
      player.setDataSource(uri)
      player.prepareAsync()
    } catch (e: Exception) {
      // The source could not be set or prepared; report the failure asynchronously.
      mainHandler.post { if (generation == clipGeneration) onClipFailed(slot, generation) }
    }
    return slot
  }

  /**
   * A prepared look-ahead slot is reused only if it holds this index; otherwise a fresh player is
   * prepared and the "waiting" event shows buffering.
   */
  private fun playClipAt(index: Int, generation: Int) {
    if (index >= clipQueue.size) {
      abandonFocus()
      return
    }
    val slot = upcomingClip?.takeIf { it.index == index } ?: prepareClip(index, generation)
    upcomingClip = null
    currentClip = slot
    if (slot.isPrepared) {
      startClip(slot, generation)
    } else {
      slot.playWhenReady = true
      emit("waiting", clipQueue[index].first) // show a buffering state
    }
  }

  private fun startClip(slot: ClipSlot, generation: Int) {
    try {
      // Worked example: a pending seek of -3000 from the end on a 60000 ms clip gives a target of
      // 57000. A target of -500 on clip 0 cannot move back, so it is clamped to 0.
      if (slot.startOffsetMs != 0 || slot.offsetFromEnd) {
        val duration = slot.player.duration
        val target = if (slot.offsetFromEnd) duration + slot.startOffsetMs else slot.startOffsetMs
        // A target outside this clip lands in a neighboring piece — jump there.
        if (target < 0 && slot.index > 0) {
          jumpToClip(slot.index - 1, target, true)
          return
        }
        // A forward overflow carries on into the next clip. For example, a target of 68000 in a
        // 60000 ms clip becomes 8000 ms into the following piece.
        if (target >= duration && slot.index + 1 < clipQueue.size) {
          jumpToClip(slot.index + 1, target - duration, false)
          return
        }
        val offset = target.coerceIn(0, (duration - 1).coerceAtLeast(0))
        // The pending offset is cleared so a later start of this slot does not seek again.
        slot.startOffsetMs = 0
        slot.offsetFromEnd = false
        slot.player.seekTo(offset)
      }
      // Playback params are touched only when the speed differs from normal.
      if (clipSpeed != 1f) {
        slot.player.playbackParams = slot.player.playbackParams.setSpeed(clipSpeed)
      }
      slot.player.setVolume(clipVolume, clipVolume)
      isClipPaused = false
      slot.player.start()
    } catch (e: Exception) {
      // A failure while seeking or starting ends the whole sequence, not just this clip.
      emit("error", clipQueue[slot.index].first)
      releaseClips()
      return
    }
    emit("start", clipQueue[slot.index].first)
    // Look-ahead: prepare the next clip while this one plays.
    val next = slot.index + 1
    // Only one clip is prepared ahead. If a look-ahead already exists, it is left alone.
    if (next < clipQueue.size && upcomingClip == null) {
      upcomingClip = prepareClip(next, generation)
    }
  }

  @ReactMethod
  fun playUrls(pieces: ReadableArray, speed: Double, promise: Promise) {
    // Pieces without an id or URL are skipped. The list is built on the calling thread, and all
    // state changes are posted to the main handler.
    val queue = ArrayList<Pair<String, String>>()
    for (index in 0 until pieces.size()) {
      val piece = pieces.getMap(index) ?: continue
      val id = piece.getString("id") ?: continue
      val uri = piece.getString("url") ?: continue
      queue.add(id to uri)
    }
    mainHandler.post {
      textToSpeech?.stop()
      releaseClips()
      clipQueue = queue
      clipSpeed = speed.toFloat()
      requestFocus()
      // clipGeneration is read after releaseClips has bumped it, so the new players' callbacks
      // match the current generation.
      playClipAt(0, clipGeneration)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun pauseClips(promise: Promise) {
    mainHandler.post {
      val slot = currentClip
      // This resolves false when no clip is current, the clip is still preparing, or playback is
      // already paused.
      if (slot == null || !slot.isPrepared || isClipPaused) {
        promise.resolve(false)
        return@post
      }
      try {
        slot.player.pause()
        isClipPaused = true
        promise.resolve(true)
      } catch (e: Exception) {
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun resumeClips(promise: Promise) {
    mainHandler.post {
      val slot = currentClip
      // Only a pause made by pauseClips can be resumed; otherwise this resolves false.
      if (slot == null || !isClipPaused) {
        promise.resolve(false)
        return@post
      }
      try {
        requestFocus()
        slot.player.start()
        isClipPaused = false
        promise.resolve(true)
      } catch (e: Exception) {
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by React Native before it emits to JS listeners.
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Required by React Native before it emits to JS listeners.
  }

  // A remote `play` that arrived while no usable module existed is parked
  // until JS takes it.
  @ReactMethod
  fun takePendingCommand(promise: Promise) {
    // The command is cleared after it is read, so a parked command is delivered once. The result
    // is null when nothing is parked.
    promise.resolve(pendingCommand)
    pendingCommand = null
  }

  @ReactMethod
  fun seekBy(seconds: Double, promise: Promise) {
    mainHandler.post {
      val slot = currentClip
      // A failed clip stays current, released, until its retry replaces it.
      if (slot == null || !slot.isPrepared || slot.isReleased) {
        promise.resolve(false)
        return@post
      }
      // Worked example: at 2000 ms, seeking -5 s gives -3000, which jumps to the previous clip at
      // 3000 ms before its end. At 58000 ms in a 60000 ms clip, seeking +10 s gives 68000, which
      // starts the next clip at 8000 ms.
      val offset = slot.player.currentPosition + (seconds * 1000).toInt()
      val duration = slot.player.duration
      when {
        offset in 0 until duration -> {
          slot.player.seekTo(offset)
          if (isClipPaused) {
            requestFocus()
            slot.player.start()
            isClipPaused = false
          }
        }
        // The only target that stays in the current clip is one inside 0 until duration; every
        // other target is handled by one of the branches below.
        offset < 0 && slot.index == 0 -> {
          // Start of book: rewind this clip instead of jumping back.
          slot.player.seekTo(0)
          if (isClipPaused) {
            slot.player.start()
            isClipPaused = false
          }
        }
        offset < 0 -> jumpToClip(slot.index - 1, offset, true)
        slot.index + 1 < clipQueue.size -> jumpToClip(slot.index + 1, offset - duration, false)
        else -> {
          // Running past the book's end counts as finishing the last piece.
          val pieceId = clipQueue[slot.index].first
          releaseClips()
          abandonFocus()
          emit("done", pieceId)
        }
      }
      promise.resolve(true)
    }
  }

  /**
   * releaseClips bumps the generation first, so the new slot captures the fresh generation. The
   * seek itself happens in startClip once the clip is prepared.
   */
  private fun jumpToClip(index: Int, offsetMs: Int, fromEnd: Boolean) {
    releaseClips()
    requestFocus()
    val slot = prepareClip(index, clipGeneration)
    slot.startOffsetMs = offsetMs
    slot.offsetFromEnd = fromEnd
    slot.playWhenReady = true
    currentClip = slot
  }

  @ReactMethod
  fun setSleepTimer(minutes: Double) {
    mainHandler.post {
      cancelSleepTimer()
      if (minutes <= 0.0) return@post
      // With 24 steps of 250 ms, the fade lasts 6000 ms. A 10-minute timer therefore starts fading
      // after 594000 ms. A timer shorter than the fade starts fading at once.
      val fadeMs = FADE_STEPS * 250L
      val lead = (minutes * 60_000L).toLong() - fadeMs
      val runnable = Runnable { fadeOutStep(fadeMs / FADE_STEPS) }
      sleepRunnable = runnable
      mainHandler.postDelayed(runnable, lead.coerceAtLeast(0L))
    }
  }

  private fun fadeOutStep(stepMs: Long) {
    // After 24 steps the volume is near zero. The 0.01 threshold absorbs rounding in the float
    // subtraction.
    clipVolume -= 1f / FADE_STEPS
    if (clipVolume <= 0.01f) {
      // The volume is reset to full so that the next playback is not silent.
      clipVolume = 1f
      sleepRunnable = null
      textToSpeech?.stop()
      releaseClips()
      abandonFocus()
      emit("sleep", null)
      return
    }
    try {
      // Only the current clip's volume is lowered. Text-to-speech keeps its volume until the final
      // stop.
      currentClip?.player?.setVolume(clipVolume, clipVolume)
    } catch (e: Exception) {
      // A completion/error event may release the player between ticks.
    }
    val runnable = Runnable { fadeOutStep(stepMs) }
    sleepRunnable = runnable
    mainHandler.postDelayed(runnable, stepMs)
  }

  private fun cancelSleepTimer() {
    sleepRunnable?.let { mainHandler.removeCallbacks(it) }
    sleepRunnable = null
    // Restoring the volume here undoes a fade that was cancelled partway through.
    if (clipVolume != 1f) {
      clipVolume = 1f
      try {
        currentClip?.player?.setVolume(1f, 1f)
      } catch (e: Exception) {
        // A completion/error event may release the player concurrently.
      }
    }
  }

  // ── Lock-screen / notification card ──────────────────────────────────────
  @ReactMethod
  fun showNotification(title: String, isPlaying: Boolean) {
    ReadAloudService.show(reactContext.applicationContext, title, isPlaying)
  }

  @ReactMethod
  fun hideNotification() {
    ReadAloudService.hide(reactContext.applicationContext)
  }

  // JS owns position/duration; the session receives them for display.
  @ReactMethod
  fun setProgress(positionMs: Double, lengthMs: Double, moving: Boolean) {
    // Fractional milliseconds are truncated when converted to Long.
    ReadAloudSession.setProgress(
      reactContext.applicationContext,
      positionMs.toLong(),
      lengthMs.toLong(),
      moving
    )
  }

  @ReactMethod
  fun stop() {
    textToSpeech?.stop()
    mainHandler.post { releaseClips() }
    abandonFocus()
  }

  // Release the engine, clips, focus and notification when the module goes away.
  override fun invalidate() {
    textToSpeech?.stop()
    textToSpeech?.shutdown()
    textToSpeech = null
    isReady = false
    mainHandler.post {
      cancelSleepTimer()
      releaseClips()
    }
    abandonFocus()
    ReadAloudService.hide(reactContext.applicationContext)
    // The reference is cleared only if no newer instance has already replaced this one.
    if (activeModule === this) activeModule = null
    super.invalidate()
  }

  companion object {
    /**
     * Sets both the fade length (steps times 250 ms) and the volume drop per step.
     */
    private const val FADE_STEPS = 24

    // The newest module instance; commands may arrive while none exists.
    @Volatile private var activeModule: SpeechModule? = null
    @Volatile private var pendingCommand: String? = null

    /**
     * When a usable module exists, every command goes to JavaScript as a "remote" event. Without
     * one, only `play` is kept, and any other command is dropped.
     */
    fun sendRemoteCommand(context: Context, command: String) {
      val module = activeModule
      if (module != null && module.reactContext.hasActiveReactInstance()) {
        module.emit("remote", command)
      } else {
        // Without a usable JS bridge only `play` is parked and wakes the app.
        if (command == "play") {
          pendingCommand = command
          ReadAloudService.wakeApp(context.applicationContext)
        }
      }
    }
  }
}
