/*
 * Runs a networked pong match over a relay channel: one device hosts and simulates the match, and
 * every other device joins as the guest or as a spectator. On the host, a 16 ms main-thread loop
 * moves the paddles and ball through lobby, countdown, live and game-over phases. The host seats
 * the first joiner as guest, queues later joiners, and drops anyone unheard for eight seconds; it
 * broadcasts JSON state snapshots and rosters at fixed intervals. Clients send join, presence and
 * joystick events, take the host's roster and state as they arrive, and extrapolate the ball
 * between snapshots. On every frame, each device eases a separate render state toward the game
 * state, rewrites the text views and plays tones when the phase, countdown or score changes. Relay
 * listener callbacks supply the connection id and the subscription, and they deliver incoming
 * payloads to the host or client handler.
 */
package org.misavex.islandpong;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements JmpRelayClient.Listener {
  /**
   * Board coordinates run from 0 to 1 and velocities are in board units per second, so at 0.48 the
   * ball crosses the board in about 2.1 s before paddle speed-ups.
   */
  private static final float BALL_SPEED_X = 0.48f;
  private static final float BALL_SPEED_Y = 0.18f;
  /**
   * Largest distance a paddle may move toward its target per second; at a 16 ms frame that is a
   * step of 0.0512.
   */
  private static final float PADDLE_SPEED = 3.2f;
  /**
   * Full stick deflection moves a paddle target this far per second; an axis of 1 held for 16 ms
   * adds 0.0232.
   */
  private static final float JOYSTICK_TARGET_SPEED = 1.45f;
  private static final float BALL_RADIUS = 0.025f;
  /**
   * Half the paddle height. It bounds paddle centres to 0.11..0.89 and sets the vertical reach of
   * a hit.
   */
  private static final float PADDLE_HALF = 0.11f;
  /**
   * Used as an exponential rate in smoothValue. At 16 ms, 18 gives alpha = 1 - exp(-0.288) ≈ 0.25,
   * so the drawn paddle closes about a quarter of its gap each frame.
   */
  private static final float PADDLE_RENDER_SMOOTHING = 18f;
  /**
   * At 16 ms this gives alpha ≈ 0.20, so the drawn ball lags the simulated ball slightly more than
   * the paddles do.
   */
  private static final float BALL_RENDER_SMOOTHING = 14f;
  private static final long FRAME_DELAY_MS = 16L;
  /**
   * Host snapshot spacing. With ticks about 16 ms apart, the gate passes on roughly every fifth
   * tick.
   */
  private static final long SNAPSHOT_INTERVAL_MS = 66L;
  private static final long ROSTER_INTERVAL_MS = 2000L;
  private static final long PRESENCE_INTERVAL_MS = 3000L;
  /**
   * A client stops extrapolating the ball once no snapshot has arrived for this long, which is
   * about five snapshot intervals.
   */
  private static final long REMOTE_STATE_STALE_MS = 350L;
  /**
   * The host prunes a remote player unheard for longer than this. Clients send presence every 3 s,
   * so a live client stays well inside the limit.
   */
  private static final long STALE_PLAYER_MS = 8000L;
  private static final long COUNTDOWN_STEP_MS = 1000L;
  private static final long GAME_OVER_HOLD_MS = 2200L;
  /**
   * First side to reach this score ends the game.
   */
  private static final int WIN_SCORE = 5;

  /**
   * Bound to the main looper, so the game loop and every view update it makes run on the UI
   * thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Random random = new Random();
  private final GameState gameState = new GameState();
  /**
   * Drawn copy of the game state. It is eased toward gameState each frame and passed to the
   * PongView.
   */
  private final PongView.RenderState renderState = new PongView.RenderState();
  /**
   * Keyed by connection id. The host fills it from join, presence and input events; a client
   * rebuilds it from each roster. Insertion order is kept.
   */
  private final LinkedHashMap<String, RemotePlayer> remotePlayers = new LinkedHashMap<>();
  /**
   * Connection ids waiting for the guest seat, oldest first; index 0 is promoted next. The seated
   * guest is never in this list.
   */
  private final ArrayList<String> queueOrder = new ArrayList<>();
  /**
   * Reschedules itself after each tick, so the real period is the tick's run time plus 16 ms.
   * onStart posts it and onStop removes it.
   */
  private final Runnable gameLoop = new Runnable() {
    @Override public void run() {
      long now = SystemClock.uptimeMillis();
      tick(now);
      mainHandler.postDelayed(this, FRAME_DELAY_MS);
    }
  };

  private JmpRelayClient relayClient;
  private PongView pongView;
  private JoystickView joystickView;
  private EditText roomCodeInput;
  private EditText playerNameInput;
  private TextView relayStateText;
  private TextView roomInfoText;
  private TextView roleText;
  private TextView scoreText;
  private TextView queueText;
  private TextView hintText;
  private ToneGenerator toneGenerator;

  private SessionMode sessionMode = SessionMode.IDLE;
  private PlayerRole playerRole = PlayerRole.NONE;
  private RoundPhase roundPhase = RoundPhase.LOBBY;
  private String roomLabel = "";
  private String channelId = "";
  private String playerName = "";
  /**
   * This device's id on the relay. It stays empty until onConnectionIdChanged and is used to spot
   * self-echoes and this device's queue slot.
   */
  private String connectionId = "";
  private String hostConnectionId = "";
  /**
   * Empty means the guest seat is open. While it is empty the host holds the round in the lobby
   * every frame.
   */
  private String guestConnectionId = "";
  private String guestName = "";
  private String roundMessage = "WAITING FOR GUEST";
  // Shown in place of the idle hint until a session starts; updateUi rewrites the hint each frame.
  private String idleHint = "";
  private long lastTickMs = 0L;
  private long lastSnapshotMs = 0L;
  private long lastRosterMs = 0L;
  private long lastPresenceMs = 0L;
  private long lastRemoteStateMs = 0L;
  private long roundPhaseStartedMs = 0L;
  private long phaseEndsAtMs = 0L;
  /**
   * Post-incremented by baseEvent, so each outgoing event carries the next number starting from 1.
   */
  private long localSeq = 1L;
  private int countdownValue = 0;
  /**
   * Values seen at the previous syncAudioCues call. Tones fire only when the current values differ
   * from these.
   */
  private int lastAudioCountdown = -1;
  private int lastAudioHomeScore = 0;
  private int lastAudioGuestScore = 0;
  private RoundPhase lastAudioPhase = RoundPhase.LOBBY;
  private boolean subscribed = false;

  /**
   * Where each paddle is headed. The paddle itself moves toward its target at no more than
   * PADDLE_SPEED.
   */
  private float homeTargetY = 0.5f;
  private float guestTargetY = 0.5f;
  private float localStickAxisY = 0f;
  /**
   * Host-side copy of the guest's stick axis, clamped to -1..1 when received and reset to 0
   * whenever the guest seat changes.
   */
  private float guestInputAxisY = 0f;
  /**
   * Seven sits far outside the -1..1 range the host accepts, so the first reading after a reset
   * passes the 0.03 change filter in maybeSendGuestInputAxis.
   */
  private float lastSentGuestAxisY = 7f;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the display awake while the activity is in front, since play is driven by the
    // on-screen stick rather than touches the system sees as activity.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_main);

    relayClient = new JmpRelayClient(this);
    // Tone volume 55 on ToneGenerator's 0..100 scale, played on the music stream.
    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 55);

    roomCodeInput = findViewById(R.id.room_code_input);
    playerNameInput = findViewById(R.id.player_name_input);
    relayStateText = findViewById(R.id.relay_state_text);
    roomInfoText = findViewById(R.id.room_info_text);
    roleText = findViewById(R.id.role_text);
    scoreText = findViewById(R.id.score_text);
    queueText = findViewById(R.id.queue_text);
    hintText = findViewById(R.id.hint_text);
    pongView = findViewById(R.id.pong_view);
    joystickView = findViewById(R.id.joystick_view);

    Button generateButton = findViewById(R.id.generate_button);
    Button hostButton = findViewById(R.id.host_button);
    Button joinButton = findViewById(R.id.join_button);
    Button disconnectButton = findViewById(R.id.disconnect_button);

    // Fills the room field with a new label but starts nothing; hosting or joining reads the field
    // later.
    generateButton.setOnClickListener(view -> roomCodeInput.setText(RoomCode.randomFriendlyLabel(random)));
    hostButton.setOnClickListener(view -> startHosting());
    joinButton.setOnClickListener(view -> joinRoom());
    disconnectButton.setOnClickListener(view -> disconnectRoom(true));

    // Every joystick event records the axis for the next tick. A seated guest also forwards the
    // axis to the host, which is filtered by maybeSendGuestInputAxis.
    joystickView.setListener((axisX, axisY, active) -> {
      localStickAxisY = axisY;
      if (playerRole == PlayerRole.GUEST && subscribed) {
        maybeSendGuestInputAxis(axisY);
      }
    });

    // Seeds both inputs so a tap on Host works without typing anything.
    roomCodeInput.setText(RoomCode.randomFriendlyLabel(random));
    playerNameInput.setText(defaultPlayerName());

    // Copies positions directly before the first ease. The following updateRenderState(0f) snaps
    // because smoothValue returns the target when dt is 0 or less.
    syncRenderStateToGameState();
    updateRenderState(0f);
    updateUi();
  }

  @Override protected void onStart() {
    super.onStart();
    // Restarting the clock here keeps the first tick after a stop from treating the whole stopped
    // time as one frame's dt.
    lastTickMs = SystemClock.uptimeMillis();
    mainHandler.post(gameLoop);
  }

  @Override protected void onStop() {
    super.onStop();
    // Only the frame loop stops; nothing here touches the relay connection.
    mainHandler.removeCallbacks(gameLoop);
  }

  @Override protected void onDestroy() {
    // Disconnects without sending a leave event, because sendLeave is false.
    disconnectRoom(false);
    if (toneGenerator != null) {
      toneGenerator.release();
      toneGenerator = null;
    }
    super.onDestroy();
  }

  /**
   * Hosting always starts: an empty room field gets a generated label and an empty name becomes
   * "Home Team". The host starts in the lobby as HOME and waits for onSubscribed to announce
   * itself.
   */
  private void startHosting() {
    String nextRoomLabel = readRoomLabel(true);
    String nextPlayerName = readPlayerName("Home Team");
    roomCodeInput.setText(nextRoomLabel);
    playerNameInput.setText(nextPlayerName);
    // resetSession clears every session field and sets the relay text to OFFLINE, so it must run
    // before the new values below are assigned.
    resetSession();

    roomLabel = nextRoomLabel;
    playerName = nextPlayerName;
    sessionMode = SessionMode.HOST;
    playerRole = PlayerRole.HOME;
    channelId = RoomCode.channelForLabel(roomLabel);
    setLobbyState("WAITING FOR GUEST");
    relayStateText.setText("CONNECTING");
    relayClient.connect(channelId);
    updateUi();
  }

  /**
   * Joining needs a room label; unlike hosting, nothing is generated. The device enters as a
   * spectator until a roster names its connection id as guest.
   */
  private void joinRoom() {
    String nextRoomLabel = readRoomLabel(false);
    if (nextRoomLabel.isEmpty()) {
      // The session stays idle here, so buildHintLine keeps returning this hint on every frame
      // until a session starts.
      idleHint = "ENTER A ROOM NAME FIRST";
      hintText.setText(idleHint);
      return;
    }

    String nextPlayerName = readPlayerName("Guest");
    roomCodeInput.setText(nextRoomLabel);
    playerNameInput.setText(nextPlayerName);
    resetSession();

    roomLabel = nextRoomLabel;
    playerName = nextPlayerName;
    sessionMode = SessionMode.CLIENT;
    playerRole = PlayerRole.SPECTATOR;
    channelId = RoomCode.channelForLabel(roomLabel);
    roundMessage = "JOINING ROOM";
    relayStateText.setText("CONNECTING");
    relayClient.connect(channelId);
    updateUi();
  }

  /**
   * The leave event is sent before the disconnect, and only when there is a connection, an id and
   * an active session to leave.
   */
  private void disconnectRoom(boolean sendLeave) {
    if (sendLeave && relayClient.isConnected() && !connectionId.isEmpty() && sessionMode != SessionMode.IDLE) {
      sendEvent("leave");
    }
    relayClient.disconnect();
    resetSession();
    updateUi();
  }

  /**
   * Returns to idle and clears seating, inputs, timers and audio history. roomLabel, channelId and
   * playerName keep their last values until the next start overwrites them.
   */
  private void resetSession() {
    sessionMode = SessionMode.IDLE;
    playerRole = PlayerRole.NONE;
    roundPhase = RoundPhase.LOBBY;
    subscribed = false;
    connectionId = "";
    hostConnectionId = "";
    guestConnectionId = "";
    guestName = "";
    remotePlayers.clear();
    queueOrder.clear();
    homeTargetY = 0.5f;
    guestTargetY = 0.5f;
    localStickAxisY = 0f;
    guestInputAxisY = 0f;
    lastSentGuestAxisY = 7f;
    countdownValue = 0;
    roundMessage = "WAITING FOR ROOM";
    idleHint = "";
    // Resetting and then syncing makes the render state snap to the centred ball rather than ease
    // back from the old positions.
    resetGameState();
    syncRenderStateToGameState();
    lastSnapshotMs = 0L;
    lastRosterMs = 0L;
    lastPresenceMs = 0L;
    lastRemoteStateMs = 0L;
    roundPhaseStartedMs = 0L;
    phaseEndsAtMs = 0L;
    lastAudioCountdown = -1;
    lastAudioPhase = RoundPhase.LOBBY;
    lastAudioHomeScore = 0;
    lastAudioGuestScore = 0;
    relayStateText.setText("OFFLINE");
    // updateUi re-enables the stick on the next frame if the device holds a paddle role.
    joystickView.setEnabled(false);
  }

  /**
   * Puts both paddles and the ball at the centre, zeroes the scores and serve counter, and
   * restores the starting velocity.
   */
  private void resetGameState() {
    gameState.homeScore = 0;
    gameState.guestScore = 0;
    homeTargetY = 0.5f;
    guestTargetY = 0.5f;
    gameState.homeY = 0.5f;
    gameState.guestY = 0.5f;
    gameState.ballX = 0.5f;
    gameState.ballY = 0.5f;
    gameState.velocityX = BALL_SPEED_X;
    gameState.velocityY = BALL_SPEED_Y;
    gameState.frame = 0L;
  }

  /**
   * Paddles snap to their clamped targets and the ball serves from the centre. The horizontal
   * direction comes from launchRight and the vertical sign is random.
   */
  private void resetRoundBall(boolean launchRight) {
    gameState.homeY = clampPaddle(homeTargetY);
    gameState.guestY = clampPaddle(guestTargetY);
    gameState.ballX = 0.5f;
    gameState.ballY = 0.5f;
    float yDirection = random.nextBoolean() ? 1f : -1f;
    gameState.velocityX = launchRight ? BALL_SPEED_X : -BALL_SPEED_X;
    gameState.velocityY = BALL_SPEED_Y * yDirection;
    // Counts serves; the count is sent in snapshots as "frame".
    gameState.frame += 1L;
    // Snapping the render state keeps the drawn ball from visibly sliding back to the centre after
    // a point.
    syncRenderStateToGameState();
  }

  /**
   * Three 1000 ms steps, so the countdown ends 3000 ms after now. The ball is reset at once so the
   * paddles can be staged during the countdown.
   */
  private void beginCountdown(long now, boolean launchRight) {
    roundPhase = RoundPhase.COUNTDOWN;
    roundPhaseStartedMs = now;
    phaseEndsAtMs = now + (COUNTDOWN_STEP_MS * 3L);
    countdownValue = 3;
    roundMessage = "3";
    resetRoundBall(launchRight);
  }

  private void beginLiveRound(long now) {
    roundPhase = RoundPhase.LIVE;
    roundPhaseStartedMs = now;
    phaseEndsAtMs = 0L;
    countdownValue = 0;
    roundMessage = "RALLY LIVE";
  }

  /**
   * The scores stay visible through the hold; the host zeroes them only when the 2200 ms hold
   * ends.
   */
  private void setGameOver(long now, String winnerMessage) {
    roundPhase = RoundPhase.GAME_OVER;
    roundPhaseStartedMs = now;
    phaseEndsAtMs = now + GAME_OVER_HOLD_MS;
    countdownValue = 0;
    roundMessage = winnerMessage;
    gameState.ballX = 0.5f;
    gameState.ballY = 0.5f;
  }

  /**
   * The host calls this on every frame while the guest seat is empty, so roundPhaseStartedMs keeps
   * moving with the clock.
   */
  private void setLobbyState(String message) {
    roundPhase = RoundPhase.LOBBY;
    roundPhaseStartedMs = SystemClock.uptimeMillis();
    phaseEndsAtMs = 0L;
    countdownValue = 0;
    roundMessage = message;
    gameState.ballX = 0.5f;
    gameState.ballY = 0.5f;
    gameState.velocityX = BALL_SPEED_X;
    gameState.velocityY = BALL_SPEED_Y;
  }

  /**
   * Runs once per loop pass. The host simulates and broadcasts, a client predicts and reports
   * presence, and both then render, refresh the text and play tones.
   */
  private void tick(long now) {
    // At least 1 ms, so dt is never zero or negative; 16 ms elapsed gives dt = 0.016.
    long elapsedMs = Math.max(1L, now - lastTickMs);
    lastTickMs = now;
    float dt = elapsedMs / 1000f;

    if (sessionMode == SessionMode.HOST) {
      updateLocalTargets(dt);
      // The host moves both paddles: its own from the local stick and the guest's from the
      // forwarded axis, both applied in updateLocalTargets.
      gameState.homeY = moveToward(gameState.homeY, clampPaddle(homeTargetY), PADDLE_SPEED * dt);
      gameState.guestY = moveToward(gameState.guestY, clampPaddle(guestTargetY), PADDLE_SPEED * dt);

      // Pruning runs before the phase update so a vacated seat drops the round to the lobby, or
      // seats the next guest, in the same frame.
      pruneStalePlayers(now);
      updateHostRoundPhase(now, dt);

      if (subscribed && (now - lastSnapshotMs) >= SNAPSHOT_INTERVAL_MS) {
        sendStateSnapshot();
        lastSnapshotMs = now;
      }

      if (subscribed && (now - lastRosterMs) >= ROSTER_INTERVAL_MS) {
        sendRoster();
        lastRosterMs = now;
      }
    } else if (sessionMode == SessionMode.CLIENT) {
      updateLocalTargets(dt);
      updateRemotePrediction(dt, now);

      if (subscribed && (now - lastPresenceMs) >= PRESENCE_INTERVAL_MS) {
        sendPresence();
        lastPresenceMs = now;
      }
    }

    updateRenderState(dt);
    updateUi();
    syncAudioCues();
  }

  /**
   * Adds axis × 1.45 × dt to the target of this device's paddle and clamps it; for example, axis
   * 0.5 for 16 ms adds 0.0116. The guest's local target is used only for its own prediction.
   */
  private void updateLocalTargets(float dt) {
    if (playerRole == PlayerRole.HOME) {
      homeTargetY = clampPaddle(homeTargetY + (localStickAxisY * JOYSTICK_TARGET_SPEED * dt));
    } else if (playerRole == PlayerRole.GUEST) {
      guestTargetY = clampPaddle(guestTargetY + (localStickAxisY * JOYSTICK_TARGET_SPEED * dt));
    }

    // On the host the guest's remote axis drives the guest target in the same way, but only while
    // a guest is seated.
    if (sessionMode == SessionMode.HOST && !guestConnectionId.isEmpty()) {
      guestTargetY = clampPaddle(guestTargetY + (guestInputAxisY * JOYSTICK_TARGET_SPEED * dt));
    }
  }

  /**
   * Drives the host's phase machine. An open seat forces the lobby, a guest in the lobby starts a
   * countdown, the countdown and game-over phases wait on their timers, and only LIVE simulates
   * the ball.
   */
  private void updateHostRoundPhase(long now, float dt) {
    if (guestConnectionId.isEmpty()) {
      setLobbyState("WAITING FOR GUEST");
      return;
    }

    if (roundPhase == RoundPhase.LOBBY) {
      beginCountdown(now, random.nextBoolean());
      return;
    }

    if (roundPhase == RoundPhase.COUNTDOWN) {
      // Integer seconds since the countdown began: 0..999 ms shows 3, 1000..1999 shows 2 and
      // 2000..2999 shows 1. At 3000 ms the value is floored to 1 and the round goes live in the
      // same frame.
      int nextCountdown = 3 - (int) ((now - roundPhaseStartedMs) / COUNTDOWN_STEP_MS);
      countdownValue = Math.max(1, nextCountdown);
      roundMessage = String.valueOf(countdownValue);
      if (now >= phaseEndsAtMs) {
        beginLiveRound(now);
      }
      return;
    }

    if (roundPhase == RoundPhase.GAME_OVER) {
      // After the 2200 ms hold, a new game starts with zeroed scores and a random serve side.
      if (now >= phaseEndsAtMs) {
        gameState.homeScore = 0;
        gameState.guestScore = 0;
        beginCountdown(now, random.nextBoolean());
      }
      return;
    }

    simulateBall(dt, now);
  }

  /**
   * Plain Euler step. A wall bounce happens only while the ball is still moving toward that wall,
   * so a ball that overlaps the edge for two frames flips once rather than every frame.
   */
  private void simulateBall(float dt, long now) {
    gameState.ballX += gameState.velocityX * dt;
    gameState.ballY += gameState.velocityY * dt;

    if (gameState.ballY <= BALL_RADIUS && gameState.velocityY < 0f) {
      gameState.ballY = BALL_RADIUS;
      gameState.velocityY = -gameState.velocityY;
      playBounceTone();
    } else if (gameState.ballY >= 1f - BALL_RADIUS && gameState.velocityY > 0f) {
      gameState.ballY = 1f - BALL_RADIUS;
      gameState.velocityY = -gameState.velocityY;
      playBounceTone();
    }

    // Paddle faces as x positions: the home paddle spans 0.06..0.10 and the guest paddle
    // 0.90..0.94.
    float paddleXHome = 0.08f;
    float paddleXGuest = 0.92f;
    float paddleHalfWidth = 0.02f;

    // A home hit needs the ball moving left, its left edge at or past x 0.10 and its centre within
    // 0.11 of the home paddle's centre.
    if (gameState.velocityX < 0f
        && (gameState.ballX - BALL_RADIUS) <= (paddleXHome + paddleHalfWidth)
        && Math.abs(gameState.ballY - gameState.homeY) <= PADDLE_HALF) {
      // Placing the ball on the paddle face stops the next frame from registering the hit again.
      gameState.ballX = paddleXHome + paddleHalfWidth + BALL_RADIUS;
      // Each return speeds the ball up by 4%; for example, -0.48 becomes 0.4992.
      gameState.velocityX = Math.abs(gameState.velocityX) * 1.04f;
      // Spin comes from where the ball meets the paddle: hitting 0.1 above centre adds 0.085 to
      // vertical speed. The clamp then caps it at ±0.9.
      gameState.velocityY += (gameState.ballY - gameState.homeY) * 0.85f;
      gameState.velocityY = clamp(gameState.velocityY, -0.9f, 0.9f);
      playBounceTone();
    } else if (gameState.velocityX > 0f
        && (gameState.ballX + BALL_RADIUS) >= (paddleXGuest - paddleHalfWidth)
        && Math.abs(gameState.ballY - gameState.guestY) <= PADDLE_HALF) {
      gameState.ballX = paddleXGuest - paddleHalfWidth - BALL_RADIUS;
      gameState.velocityX = -Math.abs(gameState.velocityX) * 1.04f;
      gameState.velocityY += (gameState.ballY - gameState.guestY) * 0.85f;
      gameState.velocityY = clamp(gameState.velocityY, -0.9f, 0.9f);
      playBounceTone();
    }

    // A point scores only once the whole ball has left the board, past -0.025 or 1.025 in x.
    if (gameState.ballX < -BALL_RADIUS) {
      handlePointScored(now, false);
    } else if (gameState.ballX > 1f + BALL_RADIUS) {
      handlePointScored(now, true);
    }
  }

  /**
   * Adds the point and then either ends the game at WIN_SCORE or serves again. The home check
   * comes first when choosing the winner message.
   */
  private void handlePointScored(long now, boolean homeWonPoint) {
    if (homeWonPoint) {
      gameState.homeScore += 1;
    } else {
      gameState.guestScore += 1;
    }

    if (gameState.homeScore >= WIN_SCORE || gameState.guestScore >= WIN_SCORE) {
      setGameOver(now, gameState.homeScore >= WIN_SCORE ? "HOME WINS" : "GUEST WINS");
    } else {
      // The serve goes toward the side that won the point: a home point gives launchRight = false,
      // which sends the ball left toward the home paddle.
      beginCountdown(now, !homeWonPoint);
    }

    // Sends the new score at once instead of waiting for the 2 s roster timer.
    sendRoster();
  }

  /**
   * Removes entries unheard for more than 8000 ms, frees the guest seat if its holder was removed,
   * and seats the next queued player. A roster is sent only if something changed.
   */
  private void pruneStalePlayers(long now) {
    boolean changed = false;
    Iterator<Map.Entry<String, RemotePlayer>> iterator = remotePlayers.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, RemotePlayer> entry = iterator.next();
      if ((now - entry.getValue().lastSeenMs) > STALE_PLAYER_MS) {
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // walked.
        iterator.remove();
        queueOrder.remove(entry.getKey());
        if (entry.getKey().equals(guestConnectionId)) {
          guestConnectionId = "";
          guestName = "";
          guestInputAxisY = 0f;
        }
        changed = true;
      }
    }

    if (guestConnectionId.isEmpty() && !queueOrder.isEmpty()) {
      promoteNextGuest(now);
      changed = true;
    }

    if (changed) {
      sendRoster();
    }
  }

  /**
   * Pops queue entries in order and skips ids with no remotePlayers entry; the first one found
   * becomes guest and a countdown starts. If every id is skipped, the queue ends empty and the
   * seat stays open.
   */
  private void promoteNextGuest(long now) {
    while (!queueOrder.isEmpty()) {
      String nextId = queueOrder.remove(0);
      RemotePlayer nextPlayer = remotePlayers.get(nextId);
      if (nextPlayer == null) {
        continue;
      }
      guestConnectionId = nextId;
      guestName = nextPlayer.name;
      guestInputAxisY = 0f;
      guestTargetY = 0.5f;
      beginCountdown(now, random.nextBoolean());
      break;
    }
  }

  /**
   * Positions ease toward gameState at frame-rate-independent rates. Scores, labels and the live
   * flag are copied directly before the state is handed to the view.
   */
  private void updateRenderState(float dt) {
    renderState.homeY = smoothValue(renderState.homeY, gameState.homeY, PADDLE_RENDER_SMOOTHING, dt);
    renderState.guestY = smoothValue(renderState.guestY, gameState.guestY, PADDLE_RENDER_SMOOTHING, dt);
    renderState.ballX = smoothValue(renderState.ballX, gameState.ballX, BALL_RENDER_SMOOTHING, dt);
    renderState.ballY = smoothValue(renderState.ballY, gameState.ballY, BALL_RENDER_SMOOTHING, dt);
    renderState.homeScore = gameState.homeScore;
    renderState.guestScore = gameState.guestScore;
    renderState.roomText = roomLabel.isEmpty() ? "ISLAND PONG" : roomLabel.toUpperCase(Locale.US);
    renderState.roleText = roleLabel().toUpperCase(Locale.US);
    renderState.footerText = buildBoardFooterText();
    renderState.centerText = buildBoardCenterText();
    renderState.live = roundPhase == RoundPhase.LIVE;
    pongView.updateRenderState(renderState);
  }

  /**
   * Snaps the drawn positions and scores to the game state with no easing; the labels are left for
   * the next updateRenderState.
   */
  private void syncRenderStateToGameState() {
    renderState.homeY = gameState.homeY;
    renderState.guestY = gameState.guestY;
    renderState.ballX = gameState.ballX;
    renderState.ballY = gameState.ballY;
    renderState.homeScore = gameState.homeScore;
    renderState.guestScore = gameState.guestScore;
  }

  /**
   * A guest moves its own paddle locally so the stick responds at once, and each snapshot then
   * overwrites it with the host's value.
   */
  private void updateRemotePrediction(float dt, long now) {
    if (playerRole == PlayerRole.GUEST) {
      gameState.guestY = moveToward(gameState.guestY, clampPaddle(guestTargetY), PADDLE_SPEED * dt);
    }

    // With no snapshot yet, or none for more than 350 ms, the ball stays frozen rather than
    // drifting on old velocity.
    if (lastRemoteStateMs == 0L || (now - lastRemoteStateMs) > REMOTE_STATE_STALE_MS) {
      return;
    }

    // While live, the ball is extrapolated with wall bounces only. Paddle returns and scoring come
    // from the next snapshot.
    if (roundPhase == RoundPhase.LIVE) {
      gameState.ballX += gameState.velocityX * dt;
      gameState.ballY += gameState.velocityY * dt;
      if (gameState.ballY <= BALL_RADIUS && gameState.velocityY < 0f) {
        gameState.ballY = BALL_RADIUS;
        gameState.velocityY = -gameState.velocityY;
      } else if (gameState.ballY >= 1f - BALL_RADIUS && gameState.velocityY > 0f) {
        gameState.ballY = 1f - BALL_RADIUS;
        gameState.velocityY = -gameState.velocityY;
      }
    } else {
      // Outside LIVE the ball eases toward the centre at rate 10, matching where the host parks
      // it.
      gameState.ballX = smoothValue(gameState.ballX, 0.5f, 10f, dt);
      gameState.ballY = smoothValue(gameState.ballY, 0.5f, 10f, dt);
    }
  }

  /**
   * Shows the countdown digit, or the round message in the lobby and game-over phases. It is blank
   * during live play.
   */
  private String buildBoardCenterText() {
    if (roundPhase == RoundPhase.COUNTDOWN) {
      return String.valueOf(countdownValue);
    }
    if (roundPhase == RoundPhase.GAME_OVER) {
      return roundMessage;
    }
    if (roundPhase == RoundPhase.LOBBY) {
      return roundMessage;
    }
    return "";
  }

  /**
   * For a spectator in the queue, indexOf plus one gives a 1-based position, so the first waiting
   * player sees "QUEUE 1".
   */
  private String buildBoardFooterText() {
    if (playerRole == PlayerRole.HOME) {
      return "HOME DRIVE ONLINE";
    }
    if (playerRole == PlayerRole.GUEST) {
      return "GUEST DRIVE ONLINE";
    }
    if (playerRole == PlayerRole.SPECTATOR) {
      int queueIndex = queueOrder.indexOf(connectionId);
      if (queueIndex >= 0) {
        return "SPECTATING | QUEUE " + (queueIndex + 1);
      }
      return "SPECTATING ROOM";
    }
    return "START OR JOIN A ROOM";
  }

  /**
   * Runs every frame. While a session is active it keeps whatever relay text the callbacks last
   * set, and it locks the room and name fields.
   */
  private void updateUi() {
    relayStateText.setText(sessionMode == SessionMode.IDLE ? "OFFLINE" : relayStateText.getText());
    roomInfoText.setText(String.format(
        Locale.US,
        "ROOM  %s\nCH  %s",
        roomLabelOrIdle().toUpperCase(Locale.US),
        channelIdOrIdle()
    ));
    roleText.setText(String.format(Locale.US, "ROLE\n%s", roleLabel().toUpperCase(Locale.US)));
    scoreText.setText(String.format(Locale.US, "SCORE\n%d - %d", gameState.homeScore, gameState.guestScore));
    queueText.setText(buildQueueLine().toUpperCase(Locale.US));
    hintText.setText(buildHintLine().toUpperCase(Locale.US));
    boolean connected = sessionMode != SessionMode.IDLE;
    roomCodeInput.setEnabled(!connected);
    playerNameInput.setEnabled(!connected);
    // The stick is enabled only for a paddle role, so spectators and idle devices cannot send
    // input.
    joystickView.setEnabled(playerRole == PlayerRole.HOME || playerRole == PlayerRole.GUEST);
  }

  /**
   * Queued ids with no remotePlayers entry are left out of the name list.
   */
  private String buildQueueLine() {
    String guestDisplay = guestName.isEmpty() ? "OPEN SLOT" : guestName.toUpperCase(Locale.US);
    if (queueOrder.isEmpty()) {
      return "GUEST " + guestDisplay + "  |  QUEUE EMPTY";
    }
    ArrayList<String> names = new ArrayList<>();
    for (String id : queueOrder) {
      RemotePlayer player = remotePlayers.get(id);
      if (player != null) {
        names.add(player.name.toUpperCase(Locale.US));
      }
    }
    return "GUEST " + guestDisplay + "  |  QUEUE " + TextUtils.join(", ", names);
  }

  /**
   * Branch order matters: a host session is checked before roles, and idleHint is consulted only
   * when no session or paddle role applies.
   */
  private String buildHintLine() {
    if (sessionMode == SessionMode.HOST) {
      if (roundPhase == RoundPhase.COUNTDOWN) {
        return "COUNTDOWN LIVE. HOLD THE STICK TO STAGE YOUR PADDLE.";
      }
      if (roundPhase == RoundPhase.GAME_OVER) {
        return "MATCH POINT HIT. NEXT GAME STARTS AUTOMATICALLY.";
      }
      return "SHARE ROOM " + roomLabel + ". FIRST JOINER PLAYS. OTHERS WATCH AND WAIT.";
    }
    if (playerRole == PlayerRole.GUEST) {
      return "USE THE VIRTUAL STICK TO DRIVE THE GUEST PADDLE.";
    }
    if (playerRole == PlayerRole.SPECTATOR && sessionMode == SessionMode.CLIENT) {
      int queueIndex = queueOrder.indexOf(connectionId);
      if (queueIndex >= 0) {
        return "YOU ARE WATCHING. QUEUE POSITION " + (queueIndex + 1) + ".";
      }
      return "WATCHING FOR HOST SNAPSHOTS.";
    }
    if (playerRole == PlayerRole.HOME) {
      return "USE THE VIRTUAL STICK TO DRIVE THE HOME PADDLE.";
    }
    if (!idleHint.isEmpty()) {
      return idleHint;
    }
    return "CREATE A ROOM TO HOST, OR ENTER ONE TO WATCH AND JOIN.";
  }

  private String roomLabelOrIdle() {
    return roomLabel.isEmpty() ? "offline" : roomLabel;
  }

  private String channelIdOrIdle() {
    return channelId.isEmpty() ? "-" : channelId;
  }

  private String roleLabel() {
    switch (playerRole) {
      case HOME:
        return "home";
      case GUEST:
        return "guest";
      case SPECTATOR:
        return "spectator";
      default:
        return "none";
    }
  }

  /**
   * RoomCode normalises the typed label. A generated label replaces an empty result only when
   * allowGenerated is true, which is the hosting path.
   */
  private String readRoomLabel(boolean allowGenerated) {
    String value = RoomCode.normalizeLabel(roomCodeInput.getText().toString());
    if (value.isEmpty() && allowGenerated) {
      value = RoomCode.randomFriendlyLabel(random);
    }
    return value;
  }

  /**
   * Only leading and trailing whitespace is trimmed; an all-blank entry falls back to the given
   * default.
   */
  private String readPlayerName(String fallback) {
    String value = playerNameInput.getText().toString().trim();
    if (value.isEmpty()) {
      return fallback;
    }
    return value;
  }

  private String defaultPlayerName() {
    // nextInt(900) returns 0..899, so the number is always three digits from 100 to 999.
    return "Player " + (100 + random.nextInt(900));
  }

  /**
   * Sends only when the axis has moved at least 0.03 from the last value sent. For example, 0.50
   * to 0.52 is skipped, while 0.50 to 0.54 is sent and becomes the new baseline.
   */
  private void maybeSendGuestInputAxis(float axisY) {
    if (sessionMode != SessionMode.CLIENT || playerRole != PlayerRole.GUEST || !subscribed) {
      return;
    }
    if (Math.abs(axisY - lastSentGuestAxisY) < 0.03f) {
      return;
    }
    lastSentGuestAxisY = axisY;
    JSONObject payload = baseEvent("input");
    put(payload, "axisY", axisY);
    sendPayload(payload);
  }

  /**
   * On the host this records the name and then seats or queues the sender.
   */
  private void sendJoinRequest() {
    JSONObject payload = baseEvent("join_request");
    put(payload, "name", playerName);
    sendPayload(payload);
  }

  /**
   * Refreshes the sender's lastSeenMs on the host so the 8 s prune does not remove it.
   */
  private void sendPresence() {
    JSONObject payload = baseEvent("presence");
    put(payload, "name", playerName);
    sendPayload(payload);
  }

  /**
   * The phase goes out as the lowercase enum name, which matches the strings parseRoundPhase
   * accepts.
   */
  private void sendStateSnapshot() {
    if (sessionMode != SessionMode.HOST || !subscribed) {
      return;
    }
    JSONObject payload = baseEvent("state");
    put(payload, "ballX", gameState.ballX);
    put(payload, "ballY", gameState.ballY);
    put(payload, "homeY", gameState.homeY);
    put(payload, "guestY", gameState.guestY);
    put(payload, "velocityX", gameState.velocityX);
    put(payload, "velocityY", gameState.velocityY);
    put(payload, "homeScore", gameState.homeScore);
    put(payload, "guestScore", gameState.guestScore);
    put(payload, "frame", gameState.frame);
    put(payload, "phase", roundPhase.name().toLowerCase(Locale.US));
    put(payload, "countdown", countdownValue);
    put(payload, "message", roundMessage);
    sendPayload(payload);
  }

  /**
   * Only queued ids with a known entry are listed. Clients replace their whole roster view with
   * this payload.
   */
  private void sendRoster() {
    if (sessionMode != SessionMode.HOST || !subscribed) {
      return;
    }
    JSONObject payload = baseEvent("roster");
    put(payload, "hostId", connectionId);
    put(payload, "hostName", playerName);
    put(payload, "guestId", guestConnectionId);
    put(payload, "guestName", guestName);
    put(payload, "homeScore", gameState.homeScore);
    put(payload, "guestScore", gameState.guestScore);
    JSONArray queue = new JSONArray();
    for (String queuedId : queueOrder) {
      RemotePlayer queuedPlayer = remotePlayers.get(queuedId);
      if (queuedPlayer == null) {
        continue;
      }
      JSONObject item = new JSONObject();
      put(item, "id", queuedId);
      put(item, "name", queuedPlayer.name);
      queue.put(item);
    }
    put(payload, "queue", queue);
    sendPayload(payload);
  }

  /**
   * Sends a payload with only the base fields; used for "leave".
   */
  private void sendEvent(String type) {
    sendPayload(baseEvent(type));
  }

  /**
   * Every event carries its type, the room label, a sequence number and the wall-clock time. The
   * room label lets receivers drop traffic from other rooms on the same channel.
   */
  private JSONObject baseEvent(String type) {
    JSONObject payload = new JSONObject();
    put(payload, "type", type);
    put(payload, "room", roomLabel);
    put(payload, "seq", localSeq++);
    put(payload, "ts", System.currentTimeMillis());
    return payload;
  }

  private void sendPayload(JSONObject payload) {
    relayClient.sendTextPayload(payload.toString());
  }

  /**
   * Payloads with no type are dropped, and so is everything received while idle.
   */
  private void handlePayload(String fromId, JSONObject payload) {
    String type = payload.optString("type", "");
    if (type.isEmpty()) {
      return;
    }

    if (sessionMode == SessionMode.HOST) {
      handleHostPayload(fromId, payload, type);
    } else if (sessionMode == SessionMode.CLIENT) {
      handleClientPayload(fromId, payload, type);
    }
  }

  /**
   * Join and presence messages refresh the sender's entry. A join may take the seat or a queue
   * slot. Input is accepted only from the seated guest, and a leave removes the sender. Other
   * types fall through with no effect.
   */
  private void handleHostPayload(String fromId, JSONObject payload, String type) {
    if ("join_request".equals(type) || "presence".equals(type)) {
      touchRemotePlayer(fromId, payload.optString("name", ""));
    }

    if ("join_request".equals(type)) {
      assignSeatIfNeeded(fromId);
      sendRoster();
      return;
    }

    if ("presence".equals(type)) {
      return;
    }

    if ("input".equals(type) && fromId.equals(guestConnectionId)) {
      // Passing an empty name refreshes lastSeenMs and keeps the stored name.
      touchRemotePlayer(fromId, "");
      guestInputAxisY = clamp(payload.optDouble("axisY", 0.0), -1f, 1f);
      return;
    }

    if ("leave".equals(type)) {
      removeRemotePlayer(fromId);
      sendRoster();
    }
  }

  private void handleClientPayload(String fromId, JSONObject payload, String type) {
    if ("roster".equals(type)) {
      // A roster replaces the whole seating view, and this device's role follows from whether its
      // connection id is the one named as guest.
      hostConnectionId = payload.optString("hostId", hostConnectionId);
      guestConnectionId = payload.optString("guestId", "");
      guestName = payload.optString("guestName", "");
      gameState.homeScore = payload.optInt("homeScore", gameState.homeScore);
      gameState.guestScore = payload.optInt("guestScore", gameState.guestScore);
      remotePlayers.clear();
      queueOrder.clear();
      JSONArray queue = payload.optJSONArray("queue");
      if (queue != null) {
        for (int index = 0; index < queue.length(); index++) {
          JSONObject item = queue.optJSONObject(index);
          if (item == null) {
            continue;
          }
          String id = item.optString("id", "");
          // Queue entries without a name show as "Spectator"; entries without an id are skipped.
          String name = item.optString("name", "Spectator");
          if (!id.isEmpty()) {
            remotePlayers.put(id, new RemotePlayer(id, name, SystemClock.uptimeMillis()));
            queueOrder.add(id);
          }
        }
      }
      playerRole = connectionId.equals(guestConnectionId) ? PlayerRole.GUEST : PlayerRole.SPECTATOR;
      return;
    }

    // Each field keeps its current value when missing, except the phase, which falls back to
    // lobby. Stamping lastRemoteStateMs here re-enables ball prediction.
    if ("state".equals(type) && !fromId.equals(connectionId)) {
      gameState.ballX = (float) payload.optDouble("ballX", gameState.ballX);
      gameState.ballY = (float) payload.optDouble("ballY", gameState.ballY);
      gameState.homeY = (float) payload.optDouble("homeY", gameState.homeY);
      gameState.guestY = (float) payload.optDouble("guestY", gameState.guestY);
      gameState.velocityX = (float) payload.optDouble("velocityX", gameState.velocityX);
      gameState.velocityY = (float) payload.optDouble("velocityY", gameState.velocityY);
      gameState.homeScore = payload.optInt("homeScore", gameState.homeScore);
      gameState.guestScore = payload.optInt("guestScore", gameState.guestScore);
      gameState.frame = payload.optLong("frame", gameState.frame);
      roundPhase = parseRoundPhase(payload.optString("phase", "lobby"));
      countdownValue = payload.optInt("countdown", countdownValue);
      roundMessage = payload.optString("message", roundMessage);
      lastRemoteStateMs = SystemClock.uptimeMillis();
    }
  }

  /**
   * Creates an entry named by the trimmed name, or "Guest" if blank. An existing entry is renamed
   * only on a non-blank name and always gets a fresh lastSeenMs.
   */
  private void touchRemotePlayer(String connectionId, String playerName) {
    RemotePlayer remotePlayer = remotePlayers.get(connectionId);
    long now = SystemClock.uptimeMillis();
    if (remotePlayer == null) {
      String resolvedName;
      if (playerName == null || playerName.trim().isEmpty()) {
        resolvedName = "Guest";
      } else {
        resolvedName = playerName.trim();
      }
      remotePlayer = new RemotePlayer(connectionId, resolvedName, now);
      remotePlayers.put(connectionId, remotePlayer);
    } else {
      if (playerName != null && !playerName.trim().isEmpty()) {
        remotePlayer.name = playerName.trim();
      }
      remotePlayer.lastSeenMs = now;
    }
  }

  /**
   * Ignores this device and ids that are already seated or queued, so a repeated join changes
   * nothing. The first free seat starts a countdown at once.
   */
  private void assignSeatIfNeeded(String remoteId) {
    if (remoteId.equals(connectionId)) {
      return;
    }
    if (remoteId.equals(guestConnectionId) || queueOrder.contains(remoteId)) {
      return;
    }
    if (guestConnectionId.isEmpty()) {
      RemotePlayer remotePlayer = remotePlayers.get(remoteId);
      guestConnectionId = remoteId;
      guestName = remotePlayer != null ? remotePlayer.name : "Guest";
      guestInputAxisY = 0f;
      guestTargetY = 0.5f;
      beginCountdown(SystemClock.uptimeMillis(), random.nextBoolean());
    } else {
      queueOrder.add(remoteId);
    }
  }

  /**
   * Removing the seated guest either promotes the next queued player or returns the round to the
   * lobby.
   */
  private void removeRemotePlayer(String remoteId) {
    remotePlayers.remove(remoteId);
    queueOrder.remove(remoteId);
    if (remoteId.equals(guestConnectionId)) {
      guestConnectionId = "";
      guestName = "";
      guestInputAxisY = 0f;
      if (!queueOrder.isEmpty()) {
        promoteNextGuest(SystemClock.uptimeMillis());
      } else {
        setLobbyState("WAITING FOR GUEST");
      }
    }
  }

  /**
   * Compares against the values from the previous call and then stores the current ones, so each
   * countdown step, phase change and score increase plays one tone. Scores dropping back to zero
   * at a new game play nothing.
   */
  private void syncAudioCues() {
    if (countdownValue != lastAudioCountdown && roundPhase == RoundPhase.COUNTDOWN && countdownValue > 0) {
      playCountdownTone(countdownValue);
    }
    if (roundPhase != lastAudioPhase) {
      if (roundPhase == RoundPhase.LIVE) {
        playServeTone();
      } else if (roundPhase == RoundPhase.GAME_OVER) {
        playWinTone();
      }
    }
    if (gameState.homeScore > lastAudioHomeScore || gameState.guestScore > lastAudioGuestScore) {
      playScoreTone();
    }
    lastAudioCountdown = countdownValue;
    lastAudioPhase = roundPhase;
    lastAudioHomeScore = gameState.homeScore;
    lastAudioGuestScore = gameState.guestScore;
  }

  private void playCountdownTone(int count) {
    if (toneGenerator == null) {
      return;
    }
    // The last countdown step uses a different tone from 3 and 2.
    if (count == 1) {
      toneGenerator.startTone(ToneGenerator.TONE_SUP_RADIO_ACK, 120);
    } else {
      toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 110);
    }
  }

  private void playServeTone() {
    if (toneGenerator != null) {
      toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING, 120);
    }
  }

  private void playBounceTone() {
    if (toneGenerator != null) {
      toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 50);
    }
  }

  private void playScoreTone() {
    if (toneGenerator != null) {
      toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 140);
    }
  }

  private void playWinTone() {
    if (toneGenerator != null) {
      toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 220);
    }
  }

  /**
   * Any unrecognised string, including a missing phase, maps to LOBBY.
   */
  private static RoundPhase parseRoundPhase(String value) {
    if ("countdown".equals(value)) {
      return RoundPhase.COUNTDOWN;
    }
    if ("live".equals(value)) {
      return RoundPhase.LIVE;
    }
    if ("game_over".equals(value)) {
      return RoundPhase.GAME_OVER;
    }
    return RoundPhase.LOBBY;
  }

  /**
   * Keeps the whole paddle on the board: centres stay within 0.11..0.89.
   */
  private static float clampPaddle(float value) {
    return clamp(value, PADDLE_HALF, 1f - PADDLE_HALF);
  }

  /**
   * Moves at most maxStep toward the target and snaps once it is within reach; for example, 0.2
   * toward 0.5 with a 0.0512 step gives 0.2512.
   */
  private static float moveToward(float current, float target, float maxStep) {
    float delta = target - current;
    if (Math.abs(delta) <= maxStep) {
      return target;
    }
    return current + (Math.signum(delta) * maxStep);
  }

  /**
   * Closes the fraction 1 - exp(-rate × dt) of the gap, so the easing speed does not depend on
   * frame length; a dt of 0 or less snaps to the target.
   */
  private static float smoothValue(float current, float target, float rate, float dt) {
    if (dt <= 0f) {
      return target;
    }
    float alpha = 1f - (float) Math.exp(-rate * dt);
    return current + ((target - current) * alpha);
  }

  /**
   * Double overload for values read with optDouble; the value is narrowed to float before
   * clamping.
   */
  private static float clamp(double value, float min, float max) {
    return Math.max(min, Math.min(max, (float) value));
  }

  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * JSONObject.put throws for keys it rejects, such as NaN or infinite numbers; such a key is then
   * left out of the payload without error.
   */
  private static void put(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (final JSONException ignored) {
    }
  }

  @Override public void onStateChanged(String stateText) {
    // "disconnected" is replaced before "connected" so it reads OFFLINE rather than having its
    // tail turned into ONLINE.
    relayStateText.setText(stateText.replace("Relay ", "").replace("disconnected", "OFFLINE").replace("connected", "ONLINE").toUpperCase(Locale.US));
  }

  @Override public void onConnectionIdChanged(String nextConnectionId) {
    // A null id is stored as empty, so later equals calls on connectionId cannot hit null.
    connectionId = nextConnectionId == null ? "" : nextConnectionId;
    if (sessionMode == SessionMode.HOST && !connectionId.isEmpty()) {
      hostConnectionId = connectionId;
    }
    updateUi();
  }

  /**
   * Subscription opens all sending, since every send path checks subscribed. The host announces
   * its roster and state at once; a client asks for a seat and reports presence.
   */
  @Override public void onSubscribed(String nextChannelId) {
    subscribed = true;
    channelId = nextChannelId;
    if (sessionMode == SessionMode.HOST) {
      hostConnectionId = connectionId;
      sendRoster();
      sendStateSnapshot();
    } else if (sessionMode == SessionMode.CLIENT) {
      sendJoinRequest();
      sendPresence();
    }
  }

  @Override public void onPayloadReceived(String fromId, String toChannelId, String payloadText) {
    // Drops this device's own broadcasts when the relay echoes them back.
    if (fromId.equals(connectionId)) {
      return;
    }
    try {
      JSONObject payload = new JSONObject(payloadText);
      // A payload with no room field passes, because the default is this device's own label.
      if (!roomLabel.equals(payload.optString("room", roomLabel))) {
        return;
      }
      handlePayload(fromId, payload);
    } catch (final JSONException ignored) {
      // Unparseable payloads are dropped, and only the hint text records it.
      hintText.setText("BAD RELAY PAYLOAD IGNORED");
    }
  }

  @Override public void onError(String message) {
    relayStateText.setText(message.toUpperCase(Locale.US));
  }

  private enum SessionMode {
    IDLE,
    HOST,
    CLIENT
  }

  private enum PlayerRole {
    NONE,
    HOME,
    GUEST,
    SPECTATOR
  }

  /**
   * Names are sent lowercase in snapshots and read back by parseRoundPhase.
   */
  private enum RoundPhase {
    LOBBY,
    COUNTDOWN,
    LIVE,
    GAME_OVER
  }

  /**
   * Coordinates run from 0 to 1. The host holds the authoritative copy and a client mirrors it
   * from snapshots.
   */
  private static final class GameState {
    float homeY = 0.5f;
    float guestY = 0.5f;
    float ballX = 0.5f;
    float ballY = 0.5f;
    float velocityX = BALL_SPEED_X;
    float velocityY = BALL_SPEED_Y;
    int homeScore = 0;
    int guestScore = 0;
    long frame = 0L;
  }

  /**
   * lastSeenMs is refreshed by touchRemotePlayer and is what the host's prune compares against.
   */
  private static final class RemotePlayer {
    String connectionId;
    String name;
    long lastSeenMs;

    RemotePlayer(String connectionId, String name, long lastSeenMs) {
      this.connectionId = connectionId;
      this.name = name;
      this.lastSeenMs = lastSeenMs;
    }
  }
}
