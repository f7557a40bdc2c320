/*
 * Runs the rules and fixed-point physics of a two-sided table game. Each GameLogic instance holds
 * one match: ball, both player positions, score, phase and replay history. Static fields hold
 * shared tuning, AI shot state and scratch vectors. setupRally and setPhase drive a phase machine
 * whose index matches stateNames, and prepareServe places the ball for a toss. updateFrame
 * advances the ball in fixed steps, detects bounces, net contact and strikes, and records the
 * first outcome of each rally through announceOutcome; setPhase(4) then scores it and decides the
 * next server. planAiShot and updateHistory choose where a computer side aims and stands, reading
 * the predictedPosition, serveTarget and cooldown values that updateFrame writes.
 */
package net.synero.android.game;

import java.util.Random;

import net.synero.android.R;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.sys.VectorMath;

final class GameLogic
{
  /**
   * Shared by every instance and by the static AI helpers. Each constructor call reseeds it from
   * the clock, so the most recently built instance sets the sequence.
   */
  public static Random random;
  private static String tag;
  /**
   * Indexed by phase: setPhase's cases 0 to 5 follow this order, from the info screen through
   * serve, play, replay and outcome to the match summary.
   */
  public static final String[] stateNames = new String[] { "stateInfo", "stateServe", "stateInPlay", "stateReplay", "stateOutcome", "stateMatchSummary" };
  /**
   * Time covered by one simulation step. updateFrame moves the ball by velocity times this value
   * per step, so thirty-two steps make one unit of game time.
   */
  public static final int frameStep = FixedPoint.fixedThirtySecond;
  /**
   * Court sizes are fixed-point values with the centre of the table at the origin: x runs across
   * the width, y along the length with side 0 at negative y, and z is height. The half sizes give
   * the table edges, so |x| < 7.7 and |y| < 14.05 is on the table.
   */
  public static final int courtWidth = FixedPoint.parse("15.40");
  public static final int courtLength = FixedPoint.parse("28.1");
  public static final int halfCourtLength = courtLength / 2;
  public static final int quarterCourtLength = courtLength / 4;
  public static final int sixthCourtLength = courtLength / 6;
  public static final int tableHeight = FixedPoint.parse("7.65");
  public static final int halfCourtWidth = courtWidth / 2;
  public static final int quarterCourtWidth = courtWidth / 4;
  public static final int sixthCourtWidth = courtWidth / 6;
  /**
   * These reciprocals let updateTargets turn a position back into a control value with a multiply
   * instead of a divide.
   */
  public static final int inverseCourtLength = FixedPoint.divide(FixedPoint.fixedOne, courtLength);
  public static final int inverseCourtWidth = FixedPoint.divide(FixedPoint.fixedOne, courtWidth);
  /**
   * The net spans |x| < 9.2 at y = 0, from tableHeight up to tableHeight + 1.5. The constructor
   * builds netCorners from these values and updateFrame tests crossings against them.
   */
  public static final int netHalfWidth = FixedPoint.parse("9.2");
  public static final int netHeightAboveTable = FixedPoint.parse("1.5");
  /**
   * A player reaches the ball when it crosses the player's y plane within hitHalfRange (1.25) of
   * the player sideways and in height.
   */
  public static final int hitRange = FixedPoint.parse("2.5");
  public static final int hitHeightRange = FixedPoint.parse("2.65");
  public static final int hitHalfRange = hitRange / 2;
  public static final int hitHalfHeightRange = hitHeightRange / 2;
  /**
   * Resting racket height, 1/16 above the table (7.7125). updateTargets scales it by (1 +
   * spinRate), so initialSpin 0.125 gives about 8.68.
   */
  public static final int defaultHeight = tableHeight + FixedPoint.fixedSixteenth;
  public static final int inverseDefaultHeight = FixedPoint.divide(FixedPoint.fixedOne, defaultHeight);
  public static final int initialSpin = FixedPoint.parse("0.125");
  /**
   * Starting depth control. updateTargets sets y = -14.05 + initialAngle × 7.025, so -0.8 puts the
   * near player at about -19.67, behind the end line.
   */
  public static final int initialAngle = FixedPoint.parse("-0.8");
  /**
   * Width of the rounded-edge bands and of the tape band, and the slack the net test allows below
   * tableHeight.
   */
  public static final int tolerance = FixedPoint.parse("0.2");
  public static final int playerHalfWidth = FixedPoint.fixedOne;
  public static final int playerHalfLength = FixedPoint.fixedOne;
  /**
   * Largest |y| the bounce predictions let a receive point reach: 14.05 + 7.025 = 21.075.
   */
  public static final int maxY = halfCourtLength + quarterCourtLength;
  /**
   * For each striking side, the two far corners of the opposite half, inset by the player's half
   * size: side 0 aims at x = ∓6.7, y = 13.05, and side 1 at x = ±6.7, y = -13.05. planAiShot and
   * the aim clamp read index 0 as the left post and index 1 as the right.
   */
  public static final int[][][] sideTargets = {
    { { -(halfCourtWidth - playerHalfWidth), halfCourtLength - playerHalfLength, tableHeight }, { halfCourtWidth - playerHalfWidth, halfCourtLength - playerHalfLength, tableHeight } },
    { { halfCourtWidth - playerHalfWidth, -(halfCourtLength - playerHalfLength), tableHeight }, { -(halfCourtWidth - playerHalfWidth), -(halfCourtLength - playerHalfLength), tableHeight } },
  };
  /**
   * Vertical acceleration applied every step. computeSpinOffset adds to it, so the net downward
   * pull changes with spin[1].
   */
  public static final int gravity = FixedPoint.parse("-40.0");
  public static final int dragVertical = FixedPoint.parse("0.9");
  public static final int dragHorizontal = FixedPoint.parse("0.9");
  /**
   * On a bounce, applySpinDrag adds spin[0] × 8 to the x speed and spin[1] × 12 to the y speed.
   */
  public static final int spinDragX = FixedPoint.parse("8.0");
  public static final int spinDragY = FixedPoint.parse("12.0");
  /**
   * computeSpinOffset scales positive spin[1] by 20 and negative spin[1] by 5, so spin that adds
   * downward pull acts four times as strongly as spin that lifts.
   */
  public static final int spinLimitHigh = FixedPoint.parse("20.0");
  public static final int spinLimitLow = FixedPoint.parse("5.0");
  /**
   * Sideways acceleration per unit of spin[0], used both in the step integration and in the bounce
   * prediction.
   */
  public static final int sideSpinLimit = FixedPoint.parse("30.0");
  /**
   * Shot speed runs from swingOffset at targetDistance 0 to swingMax at targetDistance 1.
   */
  private static final int swingOffset = FixedPoint.parse("20.0");
  private static final int swingMax = FixedPoint.parse("45.0");
  public static final int spinStep = FixedPoint.parse("5.0");
  /**
   * Largest aim change, in angle units, that striking off-centre gives side 0's shot.
   */
  public static final int edgeAimRange = FixedPoint.fixedSix;
  /**
   * serveSpread scales the aim shifts from smashLean and lastShotDistance, and divides post angles
   * into reach fractions in planAiShot. skillSpread scales the serve's aim from the server's
   * lateral control.
   */
  public static final int serveSpread = FixedPoint.fixedTwentyFour;
  public static final int skillSpread = FixedPoint.fixedTwentyFour;
  /**
   * Random aim spread added to every shot, drawn uniformly between -aiVariance and +aiVariance in
   * raw units.
   */
  public static final int aiVariance = FixedPoint.fixedSix;
  public static int[][][] shotPaths;
  public static int[][] netCorners;
  public static int[][] netTapeCorners;
  /**
   * Sample spacing for the replay history: updateFrame stores a sample each time tickAccum goes
   * past this value.
   */
  public static final int frameThreshold = FixedPoint.fixedSixteenth;
  /**
   * Per side, the point that updateHistory and planAiShot choose for that player to stand at.
   */
  public static int[][] lastPositions;
  /**
   * AI choice written by planAiShot: shotKind from 1 to 5, with 2 and 3 set from the sign of a
   * post angle, plus an optional secondaryShotKind. shotParam and shotExtra are set to one by the
   * branches that set them.
   */
  public static int shotKind;
  public static int secondaryShotKind;
  public static int shotParam;
  public static int shotExtra;
  /**
   * Compared with 1/10 and 2/3 when a computer side strikes, and reset to zero on each strike.
   */
  public static int idleTicks;
  /**
   * Ring of the last three positions of side 1 at its strikes. recentCount counts all of side 1's
   * strikes and picks the slot with % 3.
   */
  public static int[][] recentPositions;
  public static int recentCount;
  /**
   * Where side 1 waits while the other side is due to strike (see updateHistory). It is recomputed
   * at each of side 1's strikes.
   */
  public static int[] serveTarget;
  public static boolean specialShot;
  public static int[] playerSkill;
  /**
   * fullPower multiplies the striker's shotPower and halfPower (0.75) the new receiver's.
   * tempoBonus adds 0.25 to the receiver's cooldown after a special shot.
   */
  public static final int fullPower;
  public static final int halfPower;
  public static final int defaultSpacing;
  public static final int tempoBonus;
  /**
   * Per side, six values that updateShotAngles interpolates from skill: entries 0 and 1 from skill
   * column 0, 2 and 3 from column 2, and 4 and 5 from column 1. planAiShot reads entry 3.
   */
  public static int[][] shotAngles;
  /**
   * Rows are indexed by a playerSkill value and columns by skill parameter. skillModifier
   * subtracts five from each entry before it is used.
   */
  public static final int[][] skillTable;
  /**
   * targetDistance is a 0-to-1 shot length that sets shot speed and depth; resetBall sets it to
   * 1/4 and prepareServe to 3/4. lastShotDistance is read as a blend input for the shot variants,
   * and resetBall zeroes it.
   */
  public static int targetDistance;
  public static int lastShotDistance;
  public static int spareTimer;
  public static int maxSwingWidth;
  /**
   * Scratch vectors reused by every call, so two calls that use them must not overlap.
   */
  private static int[] toLeftPost = new int[2];
  private static int[] toRightPost = new int[2];
  private static int[] adjustedOffset = new int[3];
  private static int[] negatedVec = new int[3];
  private static int[] clampedVec = new int[3];
  private static int[] deltaVec = new int[3];
  private static int[] tmpVec = new int[3];
  private static int[] prevPosition = new int[3];
  private static int[] spareVec = new int[3];
  /**
   * True while side 0 is the side due to strike. With a non-zero MainMenuScreen.errorCode,
   * updateFrame only moves the ball while this is set.
   */
  public static boolean shotReady;
  /**
   * Time debt of the fixed-step loop: each frame subtracts frameDelta, and each step taken adds
   * frameStep.
   */
  public static int shotTimer;
  /**
   * A syncTarget of -1 means no check is pending. applySync compares a packed score state with it
   * once, stores the result in syncOk and sets turnPending.
   */
  public static boolean turnPending;
  public static boolean syncOk;
  public static int syncTarget;
  /**
   * For the nine AI shot types: shotWeights is the minimum shot skill each type needs,
   * shotWeightTable is its share of the random roll, and shotRanges holds the roll interval
   * planAiShot builds for it.
   */
  private static int[] shotWeights;
  private static int[] shotWeightTable;
  private static int[] shotIndex;
  private static int[][] shotRanges;
  /**
   * State of AI shot type 4, which spans several planAiShot calls: shotDelayed marks it running,
   * delayCount counts the calls left, and delayedShot holds the repeated kind.
   */
  public static boolean[] shotDelayed;
  /**
   * Chosen AI shot type per side. -1 means none, and 4 is kept across calls until its pattern
   * ends.
   */
  private static int[] shotTypeChoice;
  public static int[] delayCount;
  public static int[] delayedShot;
  /**
   * Index into stateNames. phaseTime counts frame time since the last setPhase, and phaseLimit is
   * set per phase.
   */
  public int phase;
  public int phaseTime;
  public int phaseLimit;
  /**
   * Player positions: side 0 at negative y and side 1 at positive y. updateTargets rewrites them
   * from the control values each frame while phase is below 3.
   */
  public int[][] positions;
  /**
   * Where the side due to strike is expected to meet the ball. It is refreshed during flight and
   * at the first bounce after a strike.
   */
  public int[] predictedPosition;
  /**
   * Predicted landing point of the ball on the table, used as the base for the receive prediction.
   */
  public int[] serveBase;
  public int[] ballPosition;
  public int[] ballVelocity;
  /**
   * spin[0] bends the path sideways and spin[1] changes vertical pull. A bounce halves both, and
   * some shot variants add lastShotDistance to spin[1] or subtract it.
   */
  public int[] spin;
  /**
   * prepareServe and resetBall set hitCount to -2. A strike moves a negative count up by one and
   * otherwise sets it to 0, and each bounce adds one. A table bounce while it is 1 is a second
   * bounce after the last strike, and a count above 3 ends the rally.
   */
  public int hitCount;
  /**
   * Crossing detectors. netCrossPending, landingCheck, aboveTable and aboveGround hold the
   * previous step's state and are refreshed at the end of each step. nearNet, frontSide,
   * belowTable and groundContact hold the current step's state, so a true pair means the ball
   * crossed between the two steps.
   */
  private boolean netCrossPending;
  private boolean nearNet;
  private boolean landingCheck;
  private boolean frontSide;
  private boolean aboveTable;
  private boolean belowTable;
  private boolean aboveGround;
  private boolean groundContact;
  /**
   * Ball height and depth recorded for the crossing tests; resetRally seeds them from the ball.
   */
  private int prevHeight;
  private int prevDepth;
  private int startDelay;
  /**
   * Crossing points from the latest step: strikePoint at the striker's y plane, netCrossing at y =
   * 0, and lastSafe at the table or ground height where the ball last came down.
   */
  public int[] strikePoint;
  public int[] netCrossing;
  public int[] lastSafe;
  /**
   * Points per side. setPhase(4) adds one to the winner unless the outcome was a let.
   */
  public int[] scoreCount;
  /**
   * The ball is placed at activeSide's player for the serve. servingSide is the side due to strike
   * next: each strike flips it, and prepareServe sets it to activeSide.
   */
  public int activeSide;
  public int servingSide;
  /**
   * Non-let points since the serve last changed sides. At 2, or on any point from 10-10, rallyDone
   * makes the next setPhase(1) pass the serve.
   */
  public int sameSideHits;
  public boolean rallyDone;
  public boolean isSet;
  /**
   * doubleBounce is set when the ball hits the net body, so a later second bounce reports a net
   * outcome. outOfBounds is set when the ball clips the tape.
   */
  public boolean doubleBounce;
  public boolean outOfBounds;
  /**
   * Strikes since prepareServe, starting at -1. It is 0 while the served ball is in flight, which
   * is when a tape touch gives a let.
   */
  public int lastShotTag;
  /**
   * Outcome code of the current rally: 0 none yet, 1 let, 2 net, 3 out, 4 point, 5 volley.
   * setPhase(4) sets -1 after scoring, and lastWinner is the side credited.
   */
  public int lastOutcome;
  public int lastWinner;
  public int winningSide;
  /**
   * Per-side control values read by updateTargets: accumulatedSpin for x, spinAngle for depth and
   * spinRate for height. initState sets them to the centre, initialAngle and initialSpin.
   */
  public int[] accumulatedSpin;
  public int[] spinAngle;
  public int[] spinRate;
  /**
   * Per-side flags cleared by initState and by each strike. updateTargets takes a player's depth
   * from the tracked point while netFlags is set, and its height while pointFlags is set.
   */
  public boolean[] bounceFlags;
  public boolean[] netFlags;
  public boolean[] pointFlags;
  /**
   * Replay history in 128-slot rings that share historyHead: the ball position, both player
   * positions and a trail kind per sample. historyCount reaches 128 and stays there once the ring
   * wraps; historyMark is the head at the latest strike check.
   */
  public int[][] historyPos;
  public int[][] historyA;
  public int[][] historyB;
  public byte[] historyKind;
  public int historyHead;
  public int tickAccum;
  public int historyCount;
  public int historyMark;
  /**
   * Per side, time left during which updateHistory keeps the stand point at the player's current
   * position. Each strike sets it from shotPower.
   */
  public int[] cooldown;
  /**
   * Indexes into GameApp.sfxIds: paddle sounds use 3 to 5 and bounce sounds 0 to 2.
   */
  int paddleSound;
  int bounceSound;
  private int frameCounter;
  private long lastClock;

  /**
   * Both bounds are inclusive: randomInt(3, 5) calls nextInt(3) and adds 3, giving 3, 4 or 5. max
   * must be at least min, or Random.nextInt throws IllegalArgumentException. Callers also pass
   * fixed-point bounds and get a uniform raw value between them.
   */
  public static final int randomInt(int min, int max)
  {                
	  return random.nextInt(max +1-min)+min;
  }

  /**
   * Cooldown length for a side: (1 - skill column 4 fraction) times fullPower for the striker or
   * halfPower for the receiver, halved under MainMenuScreen.isResumeB. A column 4 entry of 50
   * gives a fraction of 0.45, so 0.55 for the striker and 0.4125 for the receiver.
   */
  private static int shotPower(int side, boolean flag)
  {
    int i = FixedPoint.multiplySigned(FixedPoint.fixedOne - skillFraction(playerSkill[side], 4), flag ? fullPower : halfPower);

    if (MainMenuScreen.isResumeB)
    {
      i /= 2;
    }

    return i;
  }

  /**
   * Turns a lateral offset into a fraction of the usable half width at that depth. The width grows
   * linearly from courtWidth / 2 at the net to courtWidth at |y| = courtLength; for ref = (3.85,
   * 0) the width is 7.7, giving 0.5.
   */
  public static int calcHitDistance(int[] ref)
  {
    int i = FixedPoint.lerp(FixedPoint.divide(FixedPoint.abs(ref[1]), courtLength), courtWidth, courtWidth * 2) / 2;
    i = FixedPoint.divide(ref[0], i);
    return i;
  }

  /**
   * Steps the ball back along its current velocity to where it crossed the plane y = plane: t = (y
   * - plane) / vy, then x and z each lose velocity × t. The height is then made non-negative.
   * ballVelocity[1] must be non-zero.
   */
  private void projectAtPlane(int[] outPos, int plane)
  {
    outPos[0] = ballPosition[0];
    outPos[1] = plane;
    outPos[2] = ballPosition[2];
    int i = FixedPoint.divide(ballPosition[1] - plane, ballVelocity[1]);
    outPos[0] -= FixedPoint.multiplySigned(ballVelocity[0], i);
    outPos[2] -= FixedPoint.multiplySigned(ballVelocity[2], i);
    outPos[2] = FixedPoint.abs(outPos[2]);
  }

  /**
   * Mirrors the third argument about the second. With n as the second argument and d as the third,
   * it returns d - 2(d·n)n, so n must be unit length. For n = (0, 0, 1) and d = (0.6, 0, -0.8) the
   * result is (0.6, 0, 0.8).
   */
  private static void reflectVelocity(int[] out, int[] vel, int[] normal)
  {
    negatedVec[0] = -normal[0];
    negatedVec[1] = -normal[1];
    negatedVec[2] = -normal[2];
    int i = FixedPoint.multiplySigned(FixedPoint.multiplySigned(vel[0], negatedVec[0]) + FixedPoint.multiplySigned(vel[1], negatedVec[1]) + FixedPoint.multiplySigned(vel[2], negatedVec[2]), FixedPoint.fixedTwo);
    out[0] = FixedPoint.multiplySigned(vel[0], i);
    out[1] = FixedPoint.multiplySigned(vel[1], i);
    out[2] = FixedPoint.multiplySigned(vel[2], i);
    out[0] += normal[0];
    out[1] += normal[1];
    out[2] += normal[2];
  }

  /**
   * Skill entry less five, so a table value of 30 gives 25. getShotSkill compares this directly
   * with rolls from randomInt(0, 100).
   */
  public static final int skillModifier(int playerIndex, int param)
  {
    return skillTable[playerIndex][param] - 5;
  }

  /**
   * Bounce response applied in place. Vertical speed is turned upward and, like both horizontal
   * speeds, scaled by 0.9; then spin adds speed. The y kick points toward servingSide's half: for
   * velocity (2, 30, -10), spin (0, 0.5) and servingSide 1, the result is (1.8, 33, 9).
   */
  private void applySpinDrag(int[] vel)
  {
    vel[2] = FixedPoint.abs(vel[2]);
    vel[2] = FixedPoint.multiplySigned(vel[2], dragVertical);
    vel[0] = FixedPoint.multiplySigned(vel[0], dragHorizontal);
    vel[1] = FixedPoint.multiplySigned(vel[1], dragHorizontal);
    vel[0] += FixedPoint.multiplySigned(spin[0], spinDragX);

    if (servingSide == 0)
    {
      vel[1] -= FixedPoint.multiplySigned(spin[1], spinDragY);
    }
    else
    {
      vel[1] += FixedPoint.multiplySigned(spin[1], spinDragY);
    }
  }

  /**
   * Same as projectAtPlane, but for the plane z = height: t = (z - height) / vz, and x and y move
   * back by velocity × t. updateFrame calls it right after the step that crossed the height, so
   * the point lies between the two steps' positions. ballVelocity[2] must be non-zero.
   */
  private void projectAtHeight(int[] outPos, int height)
  {
    outPos[0] = ballPosition[0];
    outPos[1] = ballPosition[1];
    outPos[2] = height;
    int i = FixedPoint.divide(ballPosition[2] - height, ballVelocity[2]);
    outPos[0] -= FixedPoint.multiplySigned(ballVelocity[0], i);
    outPos[1] -= FixedPoint.multiplySigned(ballVelocity[1], i);
  }

  /**
   * Angle of a 2D vector measured from the +y axis toward +x, computed as asin(x / length), so (0,
   * 1) gives 0. Only x decides the result's sign, so a vector pointing toward -y folds back into
   * the same range; the aim clamp therefore mirrors side 1's angles around its bias angle.
   */
  private static int directionAngle(int[] ref)
  {
    int i = VectorMath.length2(ref);
    i = FixedPoint.divide(ref[0], i);
    i = FixedPoint.asin(i);
    return i;
  }

  /**
   * Records each side's skill row and refreshes its shotAngles. It must run before any code reads
   * playerSkill or shotAngles for the new rows.
   */
  public static void setSides(int categoryA, int categoryB)
  {
    playerSkill[0] = categoryA;
    playerSkill[1] = categoryB;
    updateShotAngles(0, categoryA);
    updateShotAngles(1, categoryB);
  }

  /**
   * Records only the first outcome of a rally: once lastOutcome is non-zero, or outside phase 2,
   * later calls do nothing and return false. The winner is the side opposite the one passed, so
   * announceOutcome(4, servingSide) credits the side that struck last. Scoring waits for
   * setPhase(4).
   */
  private boolean announceOutcome(int outcome, int side)
  {
    boolean flag;
    if ((lastOutcome == 0) && (phase == 2))
    {
      lastOutcome = outcome;
      lastWinner = 1 - side;

      switch (outcome)
      {
        case 1:
          GameScreen.showMessage("" + LanguageManager.getLocalizedString(R.string.game_outcome_let), null);
          break;
        case 2:
          GameScreen.showMessage("" + LanguageManager.getLocalizedString(R.string.game_outcome_net), null);
          break;
        case 3:
          GameScreen.showMessage("" + LanguageManager.getLocalizedString(R.string.game_outcome_out), null);
          break;
        case 4:
          // With side 0 as the loser the point-lost text is shown; with any other side the
          // point-won text is shown.
          if (side == 0)
            GameScreen.showMessage("" + LanguageManager.getLocalizedString(R.string.game_outcome_pointlost), null);
          else
            GameScreen.showMessage("" + LanguageManager.getLocalizedString(R.string.game_outcome_pointwon), null);
          break;
  	    case 5:
  	      GameScreen.showMessage("" + LanguageManager.getLocalizedString(R.string.game_outcome_volley), null);
          break;
  	    default:
  	      GameScreen.showMessage("ERROR",null);
  	      break;
      }

      flag = true;
    }
    else
    {
      flag = false;
    }

    return flag;
  }

  /**
   * Returns the stored array itself, so writes through it change that side's tuning.
   */
  public static int[] getShotAngles(int side)
  {
    return shotAngles[side];
  }

  // vertical speed that brings the ball to table height after the given time
  private int speedToTable(int time, int extraAccel)
  {
    // With the table 1 above the ball, time = 1 and gravity -40, the result is 1 + 20 = 21.
    int i = FixedPoint.multiplySigned(gravity + extraAccel, time);
    // The height after time t is z + v t + (g + a) t² / 2. Setting it equal to tableHeight gives v
    // = (tableHeight - z) / t - (g + a) t / 2, which the next lines compute.
    int j = FixedPoint.divide(ballPosition[2], time);
    j += FixedPoint.multiplySigned(i, FixedPoint.fixedHalf);
    j = FixedPoint.divide(tableHeight, time) - j;
    return j;
  }

  /**
   * Skill entry less five, as a fixed-point fraction of 100, so an entry of 70 gives 0.65. The
   * shift turns the integer into fixed point before the divide.
   */
  private static int skillFraction(int index, int param)
  {
    return FixedPoint.divide(skillModifier(index, param) << FixedPoint.fractionBits, FixedPoint.fixedOneHundred);
  }

  /**
   * Each pair of entries is interpolated from one skill fraction. Higher skill moves entries 0 and
   * 1 toward GameScreen's maximum side and depth speeds, entry 3 toward reactionRateMax and entry
   * 5 toward heightSpeedMax, while entries 2 and 4 run from 0.5 to 1.
   */
  private static void updateShotAngles(int side, int opId)
  {
    int i = skillFraction(opId, 0);
    int j = skillFraction(opId, 2);
    int k = skillFraction(opId, 1);
    skillFraction(opId, 3);
    int[] ref = shotAngles[side];
    ref[0] = FixedPoint.lerp(i, GameScreen.sideSpeedMin, GameScreen.sideSpeedMax);
    ref[1] = FixedPoint.lerp(i, GameScreen.depthSpeedMin, GameScreen.depthSpeedMax);
    ref[2] = FixedPoint.lerp(j, FixedPoint.fixedHalf, FixedPoint.fixedOne);
    ref[3] = FixedPoint.lerp(j, GameScreen.reactionRateMin, GameScreen.reactionRateMax);
    ref[4] = FixedPoint.lerp(k, FixedPoint.fixedHalf, FixedPoint.fixedOne);
    ref[5] = FixedPoint.lerp(k, GameScreen.heightSpeedMin, GameScreen.heightSpeedMax);
  }

  /**
   * True when MainMenuScreen.errorCode is 0 or when applySync has set turnPending. setPhase clears
   * turnPending on entering phases 3 and 4.
   */
  public static boolean isHumanTurn()
  {
    boolean flag;
    if ((MainMenuScreen.errorCode == 0) || (turnPending))
    {
      flag = true;
    }
    else
    {
      flag = false;
    }

    return flag;
  }

  /**
   * Under isResumeA both sides count as computer sides. With errorCode 0, only side 1 does, and
   * any other combination gives false for both sides.
   */
  public static boolean isAiSide(int side)
  {
    boolean flag;
    if ((MainMenuScreen.isResumeA) || ((MainMenuScreen.errorCode == 0) && (side == 1)))
    {
      flag = true;
    }
    else
    {
      flag = false;
    }

    return flag;
  }

  /**
   * Skill column 3 less five, which lies between 25 and 95 across the table. Strikes and
   * planAiShot compare it with integer rolls from 0 to 100.
   */
  private static int getShotSkill(int side)
  {
    return skillModifier(playerSkill[side], 3);
  }

  /**
   * Rebuilds both player positions from the per-side control values, but only while phase is below
   * 3, so the replay and later phases leave positions as they were. The side due to strike can
   * instead be moved to the tracked point, with its control value solved back so the next frame
   * starts from there.
   */
  private void updateTargets()
  {
    int[] near = positions[0];
    int[] far = positions[1];

    if (phase < 3)
    {
      // The lateral half range grows from 7.7 at the net to 15.4 at |y| = 28.1. At |y| = 14.05 it
      // is 11.55, so an accumulatedSpin of 0.5 puts the player at x = 5.775.
      int i = FixedPoint.divide(FixedPoint.abs(near[1]), courtLength);
      i = FixedPoint.lerp(i, halfCourtWidth, courtWidth);
      near[0] = FixedPoint.multiplySigned(accumulatedSpin[0], i);
      i = FixedPoint.divide(FixedPoint.abs(far[1]), courtLength);
      i = FixedPoint.lerp(i, halfCourtWidth, courtWidth);
      far[0] = FixedPoint.multiplySigned(accumulatedSpin[1], i);

      int[] tracked;

      if (servingSide == 0)
      {
        tracked = predictedPosition;
      }
      else
      {
        tracked = lastPositions[1];
      }

      // The tracked point is used only for the side due to strike, and only when it lies in that
      // side's half. Solving y = -14.05 + spinAngle × 7.025 back gives spinAngle = (y + 14.05) × 4
      // / 28.1, so a tracked y of -17.56 gives about -0.5.
      if ((netFlags[0]) && (servingSide == 0) && (tracked[1] < 0))
      {
        near[1] = tracked[1];
        int j = (near[1] + halfCourtLength) * 4;
        spinAngle[0] = FixedPoint.multiplySigned(j, inverseCourtLength);
      }
      else
      {
        near[1] = -halfCourtLength + FixedPoint.multiplySigned(spinAngle[0], quarterCourtLength);
      }

      if ((netFlags[1]) && (servingSide == 1) && (tracked[1] > 0))
      {
        far[1] = tracked[1];
        int j = (halfCourtLength - far[1]) * 4;
        spinAngle[1] = FixedPoint.multiplySigned(j, inverseCourtLength);
      }
      else
      {
        far[1] = halfCourtLength - FixedPoint.multiplySigned(spinAngle[1], quarterCourtLength);
      }

      // Height follows the same scheme: z = defaultHeight × (1 + spinRate), solved back as (z -
      // defaultHeight) / defaultHeight.
      if ((pointFlags[servingSide]) && (servingSide == 0) && (tracked[1] < 0))
      {
        near[2] = tracked[2];
        int k = near[2] - defaultHeight;
        spinRate[0] = FixedPoint.multiplySigned(k, inverseDefaultHeight);
      }
      else
      {
        near[2] = defaultHeight + FixedPoint.multiplySigned(spinRate[0], defaultHeight);
      }

      if ((pointFlags[1]) && (servingSide == 1) && (tracked[1] > 0))
      {
        far[2] = tracked[2];
        int k = far[2] - defaultHeight;
        spinRate[1] = FixedPoint.multiplySigned(k, inverseDefaultHeight);
      }
      else
      {
        far[2] = defaultHeight + FixedPoint.multiplySigned(spinRate[1], defaultHeight);
      }
    }
  }

  /**
   * Extra vertical acceleration from spin[1]. spin[1] = 0.5 adds -10, making the total -50;
   * spin[1] = -0.5 adds +2.5, making it -37.5.
   */
  private int computeSpinOffset()
  {
    int i;

    if (spin[1] > 0)
    {
      i = -FixedPoint.multiplySigned(spin[1], spinLimitHigh);
    }
    else
    {
      i = -FixedPoint.multiplySigned(spin[1], spinLimitLow);
    }

    return i;
  }

  /**
   * Handles a bounce at lastSafe, on the table or on the ground. It applies the bounce to the
   * velocity, halves the spin, counts the bounce and moves the ball to the contact point so the
   * next step starts there. On the first bounce after a strike (hitCount 0) it also predicts where
   * the receiver will meet the ball.
   */
  private void resolveHit()
  {
    bounceSound = randomInt(0, 2);
    GameApp.soundBank.playSound(GameApp.sfxIds[bounceSound]);
    applySpinDrag(ballVelocity);
    spin[0] = spin[0] / 2;
    spin[1] = spin[1] / 2;

    if (hitCount == 0)
    {
      GameScreen.resetGesture();
      serveBase[0] = lastSafe[0];
      serveBase[1] = lastSafe[1];
      // The prediction looks a quarter time unit past the bounce. If that would carry |y| past
      // maxY, the time is cut to reach maxY exactly: for a bounce at y = 12 with |vy| = 40 the
      // quarter unit would reach 22, so the time becomes (21.075 - 12) / 40 ≈ 0.227.
      int i = FixedPoint.fixedQuarter;
      predictedPosition[1] = serveBase[1] + FixedPoint.multiplySigned(ballVelocity[1], i);

      if (FixedPoint.abs(predictedPosition[1]) > maxY)
      {
        i = FixedPoint.divide(maxY - FixedPoint.abs(serveBase[1]), FixedPoint.abs(ballVelocity[1]));
      }

      int j = computeSpinOffset();
      int k = FixedPoint.multiplySigned(spin[0], sideSpinLimit);
      // Positions follow p + v t + a t² / 2, with the spin[0] push as sideways acceleration and
      // gravity plus spin for height, all using the already damped velocity and halved spin.
      int l = FixedPoint.multiply(i, i) / 2;
      predictedPosition[0] = serveBase[0] + FixedPoint.multiplySigned(ballVelocity[0], i) + FixedPoint.multiplySigned(k, l);
      predictedPosition[1] = serveBase[1] + FixedPoint.multiplySigned(ballVelocity[1], i);
      predictedPosition[2] = serveBase[2] + FixedPoint.multiplySigned(ballVelocity[2], i) + FixedPoint.multiplySigned(j + gravity, l);
    }

    hitCount += 1;
    ballPosition[0] = lastSafe[0];
    ballPosition[1] = lastSafe[1];
    ballPosition[2] = lastSafe[2];
  }

  /**
   * Resets the crossing detectors as if the ball starts above the table and the ground, still
   * short of the receiver and in the far half. Without this reset, the first step of a new flight
   * could report a crossing left over from the old one.
   */
  private void resetRally()
  {
    landingCheck = true;
    frontSide = false;
    netCrossPending = true;
    nearNet = false;
    aboveTable = true;
    belowTable = false;
    aboveGround = true;
    groundContact = false;
    doubleBounce = false;
    outOfBounds = false;
    prevDepth = ballPosition[1];
    prevHeight = ballPosition[2];
  }

  /**
   * Packs both scores, whether side 1 serves and sameSideHits into one int and compares it with
   * syncTarget. Scores of 2 and 1 with side 1 serving and one same-side point give ((1 << 2 ^ 2)
   * << 2 ^ 1) << 2 ^ 1 = 101. Each target is checked only once, because it is cleared here.
   */
  private void applySync()
  {
    if (syncTarget != -1)
    {
      int i = (scoreCount[1] << 2 ^ scoreCount[0]) << 2;
      int j = ((activeSide == 1) ? 1 : 0);
      i = (j ^ i) << 2 ^ sameSideHits;
      turnPending = true;
      syncOk = i == syncTarget;
      syncTarget = -1;
    }
  }

  /**
   * Inverse of calcHitDistance at side 0's depth: it scales a fraction by the lateral half range
   * there, so 0.5 at y = 0 gives 3.85.
   */
  public final int projectedBallDistance(int baseValue)
  {
    int i = FixedPoint.divide(FixedPoint.abs(positions[0][1]), courtLength);
    i = FixedPoint.lerp(i, courtWidth, courtWidth * 2);
    i /= 2;
    return FixedPoint.multiplySigned(baseValue, i);
  }

  /**
   * Centres both players' lateral control, sets their depth and height controls to the starting
   * values and clears the tracking flags. It then applies these through updateTargets so the
   * positions match before the next frame.
   */
  public final void initState()
  {
    accumulatedSpin[0] = 0;
    accumulatedSpin[1] = 0;
    spinAngle[0] = initialAngle;
    spinAngle[1] = initialAngle;
    spinRate[0] = initialSpin;
    spinRate[1] = initialSpin;
    bounceFlags[0] = false;
    netFlags[0] = false;
    pointFlags[0] = false;
    bounceFlags[1] = false;
    netFlags[1] = false;
    pointFlags[1] = false;
    updateTargets();
  }

  /**
   * Starts a match. errorCode 2 makes side 1 serve first and anything else side 0; scores, the
   * serve rotation and the replay history are cleared. isResumeA skips the info phase and goes
   * straight to the serve.
   */
  public final void setupRally()
  {
    if (MainMenuScreen.errorCode == 2)
    {
      activeSide = 1;
      servingSide = 0;
    }
    else
    {
      activeSide = 0;
      servingSide = 1;
    }

    scoreCount[0] = 0;
    scoreCount[1] = 0;
    sameSideHits = 0;
    rallyDone = false;
    tickAccum = 0;
    historyHead = 0;
    historyCount = 0;
    initState();

    if (MainMenuScreen.isResumeA)
    {
      setPhase(1);
    }
    else
    {
      setPhase(0);
    }

    GameScreen.forceWinUsed = false;
  }

  /**
   * Strict test against the table rectangle: a player exactly on an edge counts as outside.
   */
  public final boolean isInBounds(int side)
  {
    boolean flag;
    if ((FixedPoint.abs(positions[side][0]) < halfCourtWidth) && (FixedPoint.abs(positions[side][1]) < halfCourtLength))
    {
      flag = true;
    }
    else
    {
      flag = false;
    }

    return flag;
  }

  /**
   * Puts the ball at the serving player with no motion or spin, and sets hitCount to -2 so the
   * next strike check treats the ball as a toss. It also clears the gesture and swing accumulators
   * on GameScreen for the new point.
   */
  public final void resetBall()
  {
    GameScreen.smashTrail = false;
    GameScreen.smashShown = false;
    GameScreen.rallyCount = 0;
    ballPosition[0] = positions[activeSide][0];
    ballPosition[1] = positions[activeSide][1];
    ballPosition[2] = positions[activeSide][2];
    ballVelocity[0] = 0;
    ballVelocity[1] = 0;
    ballVelocity[2] = 0;
    spin[0] = 0;
    spin[1] = 0;
    hitCount = -2;
    targetDistance = FixedPoint.fixedQuarter;
    lastShotDistance = 0;
    doubleBounce = false;
    outOfBounds = false;
    shotTimer = 0;
    GameScreen.gestureTotals[0] = 0;
    GameScreen.gestureTotals[1] = 0;
    GameScreen.gestureTotals[2] = 0;
    GameScreen.gestureTotals[3] = 0;
    GameScreen.gestureTotals[4] = 0;
    GameScreen.gestureTotals[5] = 0;
    GameScreen.swingTimes[0] = 0;
    GameScreen.swingTimes[1] = 0;
  }

  /**
   * Enters a phase, runs its entry work, then notifies GameScreen. Only input bit 0x10 survives
   * the change, so any other held input must be pressed again.
   */
  public final void setPhase(int newPhase)
  {
    InputState.latchedDownBits &= 0x10;
    phase = newPhase;
    phaseTime = 0;
    String msgTitle;
    String msgBody;
    switch (phase)
    {
      case 5:
        phaseLimit = 0;
        break;
      case 3:
        turnPending = false;
        phaseLimit = 0;
        break;
      case 1: // STATE_SERVE
        resetBall();
        shotDelayed[0] = false;
        shotDelayed[1] = false;
        recentCount = 0;
        // Side 1's waiting point goes back to (0, -14.05, defaultHeight) until side 1 strikes
        // again.
        serveTarget[0] = 0;
        serveTarget[1] = -halfCourtLength;
        serveTarget[2] = defaultHeight;
        specialShot = false;

        // The serve passes only after a point has set rallyDone, so below 10-10 the same side
        // serves twice in a row.
        if (rallyDone)
        {
          activeSide = (1 - activeSide);
          sameSideHits = 0;
          rallyDone = false;
        }

        applySync();
        break;
      case 0: // STATE_INFO
        phaseLimit = FixedPoint.fixedOne;
        applySync();
        break;
      
      case 2: // STATE_PLAY
        tickAccum = 0;
        historyHead = 0;
        historyCount = 0;
        break;
      // Scores the recorded outcome, builds the outcome text and title, advances the serve
      // rotation and checks for a match win. From 10-10 on, the title follows the lead: a
      // one-point lead is advantage and two is game. Below that, 10 points is match point and 11
      // is game; a 10-10 tie gets no title.
      case 4: // STATE_OUTCOME
      if (lastOutcome != 1) // not a let
      {
        scoreCount[lastWinner] += 1;
      }

      CharacterSelectScreen.characterName(playerSkill[lastWinner]);
      msgTitle = null;

      switch (lastOutcome)
      {
        case 1:
          msgBody = "" + LanguageManager.getLocalizedString(R.string.game_outcome_let);
          break;
        case 2:
          msgBody = "" + LanguageManager.getLocalizedString(R.string.game_outcome_net);
          break;
        case 3:
          msgBody = "" + LanguageManager.getLocalizedString(R.string.game_outcome_out);
          break;
        case 4:
          if (lastWinner == 1)
            msgBody = "" + LanguageManager.getLocalizedString(R.string.game_outcome_pointlost);
          else
            msgBody = "" + LanguageManager.getLocalizedString(R.string.game_outcome_pointwon);
          break;
        case 5:
    	  msgBody = "" + LanguageManager.getLocalizedString(R.string.game_outcome_volley);
          break;
        default:
          msgBody = "ERROR";
          break;
      }

      if ((scoreCount[0] >= 10) && (scoreCount[1] >= 10))
      {
        int i = scoreCount[0] - scoreCount[1];

        if (Math.abs(i) == 1)
        {
          msgTitle = "" + LanguageManager.getLocalizedString(R.string.game_outcome_advantage);
        }

        if (i >= 2)
        {
          msgTitle = "" + LanguageManager.getLocalizedString(R.string.game_outcome_game);
        }

        if (i <= -2)
        {
          msgTitle = "" + LanguageManager.getLocalizedString(R.string.game_outcome_game);
        }
      }
      else
      {
        if (scoreCount[0] == 11)
        {
          msgTitle = "" + LanguageManager.getLocalizedString(R.string.game_outcome_game);
        }

        if (scoreCount[1] == 11)
        {
          msgTitle = "" + LanguageManager.getLocalizedString(R.string.game_outcome_game);
        }

        if (scoreCount[0] == 10)
        {
          msgTitle = "" + LanguageManager.getLocalizedString(R.string.game_outcome_matchpoint);
        }

        if (scoreCount[1] == 10)
        {
          msgTitle = "" + LanguageManager.getLocalizedString(R.string.game_outcome_matchpoint);
        }
      }

      if ((GameScreen.forceWinUsed) 
    		  || (GameScreen.unlockAllUsed))
      {
        msgTitle = "FORCED WIN " + msgTitle;
      }

      GameScreen.showMessage(msgBody, msgTitle);

      if (lastOutcome != 1) // not a let
      {
        sameSideHits += 1;

        // From 10-10 on, every point passes the serve.
        if (((sameSideHits >= 2) || ((scoreCount[0] >= 10) && (scoreCount[1] >= 10))))
        {
          rallyDone = true;
        }
      }

      // A match is won at 11 or more points with a lead of at least two: 11-9 ends it, 11-10 does
      // not, 12-10 does.
      if (scoreCount[lastWinner] > scoreCount[1 - lastWinner] + 1 && scoreCount[lastWinner] > 10)
      {
        winningSide = lastWinner;
        
        GameScreen.recordMatchWin();
      }

      // -1 stops announceOutcome from recording anything until prepareServe sets it back to 0.
      lastOutcome = -1;
      turnPending = false;
      phaseLimit = 0;
      break;
      default:
        break;
    }

    GameScreen.onStateChange(newPhase);
  }

  /**
   * Sets up the toss. The ball starts one unit nearer the net than the server, rising at 15, and
   * vy brings it back to the server's y as it falls to its start height. The flight takes -2 × 15
   * / -40 = 0.75, so vy is 1 / 0.75 ≈ 1.33, pointing away from the net.
   */
  public final void prepareServe()
  {
    this.lastOutcome = 0;
    this.ballVelocity[0] = 0;
    this.ballVelocity[1] = 0;
    this.ballVelocity[2] = spinStep * 3;
    this.ballPosition[0] = this.positions[this.activeSide][0];
    this.ballPosition[1] = (this.positions[this.activeSide][1] - FixedPoint.signum(this.positions[this.activeSide][1]) * FixedPoint.fixedOne);
    this.ballPosition[2] = this.positions[this.activeSide][2];
    this.ballVelocity[1] = (this.positions[this.activeSide][1] - this.ballPosition[1]);
    this.ballVelocity[1] = FixedPoint.divide(this.ballVelocity[1], FixedPoint.divide(this.ballVelocity[2] * -2, gravity));
    this.spin[0] = 0;
    this.spin[1] = 0;
    this.servingSide = this.activeSide;
    this.hitCount = (-2);
    this.lastShotTag = (-1);
    targetDistance = (FixedPoint.fixedHalf + FixedPoint.fixedQuarter);
    resetRally();
  }

  /**
   * Chooses where a side should stand, in priority order. The server before its toss keeps its own
   * x and copies its y and z. A side with cooldown left follows its own position. Otherwise the
   * side due to strike goes to the centre of its end line before the toss and to predictedPosition
   * after it, and a waiting side uses serveTarget for side 1 or its end-line centre for side 0.
   */
  public final void updateHistory(int side)
  {
    if ((activeSide == side) && (hitCount == -2))
    {
      lastPositions[side][1] = positions[side][1];
      lastPositions[side][2] = positions[side][2];
    }
    else if (cooldown[side] > 0)
    {
      // Counts down by frame time. A value left below zero is cleared to 0 by the next call that
      // reaches the final branch.
      cooldown[side] = (cooldown[side] - GameApp.frameDelta);
      lastPositions[side][0] = positions[side][0];
      lastPositions[side][1] = positions[side][1];
      lastPositions[side][2] = positions[side][2];
    }
    else
    {
      cooldown[side] = 0;

      if (servingSide == side)
      {
        if (hitCount == -2)
        {
          lastPositions[side][0] = 0;
          lastPositions[side][1] = ((side == 0) ? -halfCourtLength : halfCourtLength);
          lastPositions[side][2] = defaultHeight;
        }
        else
        {
          lastPositions[side][0] = predictedPosition[0];
          lastPositions[side][1] = predictedPosition[1];
          lastPositions[side][2] = predictedPosition[2];
        }
      }
      else if (side == 1)
      {
        lastPositions[side][0] = serveTarget[0];
        lastPositions[side][1] = serveTarget[1];
        lastPositions[side][2] = serveTarget[2];
      }
      else
      {
        lastPositions[side][0] = 0;
        lastPositions[side][1] = ((side == 0) ? -halfCourtLength : halfCourtLength);
        lastPositions[side][2] = defaultHeight;
      }
    }
  }

  /**
   * Strict test against the table rectangle, as isInBounds does for players.
   */
  public final boolean isBallInBounds()
  {
    boolean flag;
    if ((FixedPoint.abs(ballPosition[0]) < halfCourtWidth) && (FixedPoint.abs(ballPosition[1]) < halfCourtLength))
    {
      flag = true;
    }
    else
    {
      flag = false;
    }

    return flag;
  }

  /**
   * Advances one frame. In phase 2 the ball runs in fixed steps of frameStep; each step reads
   * input, integrates motion, refreshes the receive prediction and records history. It then tests
   * table bounces, ground contact, the net and a strike, in that order. At the end, a rally with
   * hitCount above 3 or a ball far off court is scored and ended.
   */
  public final void updateFrame()
  {
    int i = GameApp.frameDelta;
    phaseTime += i;

    // During the serve phase the ball stays with the server, so the toss starts from the player's
    // current place.
    if (this.phase == 1)
    {
      this.ballPosition[0] = this.positions[this.activeSide][0];
      this.ballPosition[1] = this.positions[this.activeSide][1];
      this.ballPosition[2] = this.positions[this.activeSide][2];
    }

    updateTargets();

    if (this.phase == 2)
    {
      // Inside this block, shotReady ends up true exactly when side 0 is the side due to strike.
      boolean shouldSwing;
      if ((this.servingSide == 0) || ((this.phase == 1) && (this.activeSide == 0)))
      {
        shouldSwing = true;
      }
      else
      {
        shouldSwing = false;
      }

      if (shotReady != shouldSwing)
      {
        shotReady = shouldSwing;
      }

      // With errorCode 0 the ball always runs. Otherwise it runs only while side 0 is due to
      // strike, and the loop takes one step per frame.
      if (MainMenuScreen.errorCode == 0 || shotReady)
      {
        shotTimer -= i;
        // at most two fixed simulation steps per frame
        int count = 3;

        while (shotTimer < 0)
        {
          count -= 1;

          if (count <= 0)
          {
            break;
          }

          // Outside isResumeA, side 0 takes player input and updatePlayer moves side 1 only when
          // errorCode is 0. Under isResumeA, updatePlayer moves both sides.
          if (!MainMenuScreen.isResumeA)
          {
            GameApp.gameScreen.updatePlayerInput(frameStep);

            if (MainMenuScreen.errorCode == 0)
            {
              GameScreen.updatePlayer(frameStep, 1);
            }
          }
          else
          {
            GameScreen.updatePlayer(frameStep, 0);
            GameScreen.updatePlayer(frameStep, 1);
          }

          if (MainMenuScreen.errorCode == 0 || shotReady)
          {
            // Velocity gets the sideways spin push and gravity plus spin first; then the position
            // moves with the new velocity times frameStep.
            int k = FixedPoint.multiplySigned(spin[0], sideSpinLimit);
            this.ballVelocity[0] += FixedPoint.multiplySigned(frameStep, k);
            int spinOffset = computeSpinOffset();
            this.ballVelocity[2] += FixedPoint.multiplySigned(frameStep, (gravity + spinOffset));
            VectorMath.addScaled(this.ballPosition, this.ballPosition, this.ballVelocity, frameStep);

            // Before the first bounce after the toss or serve, the receive point is where the ball
            // will cross the y of the side due to strike, at defaultHeight.
            if ((this.hitCount < 0) && (!FixedPoint.isNearZero(this.ballVelocity[1])))
            {
              k = FixedPoint.divide(this.positions[this.servingSide][1] - this.ballPosition[1], this.ballVelocity[1]);
              VectorMath.addScaled(this.predictedPosition, this.ballPosition, this.ballVelocity, k);
              this.predictedPosition[2] = defaultHeight;
            }
            else if (this.hitCount == 0)
            {
              // time until the ball comes down to table height
              int a = this.ballPosition[2] - tableHeight;
              int c = gravity + spinOffset;
              int b = this.ballVelocity[2];
              // Solves a + b*t + c*t²/2 = 0 for the time the ball comes down to table height. c is
              // negative, so dividing (-b - sqrt) by c gives the later, descending root.
              int discr = FixedPoint.multiplySigned(b, b) - FixedPoint.multiplySigned(c, a) * 2;
              int t = FixedPoint.divide(-b - FixedPoint.sqrt(discr), c);
              VectorMath.addScaled(this.serveBase, this.ballPosition, this.ballVelocity, t);
              this.serveBase[2] = tableHeight;

              // If the predicted landing is on the table, the receive point is a quarter unit past
              // it using the damped velocity, capped at maxY as in resolveHit. Otherwise it is
              // just past where the ball passes the end of the table.
              if ((FixedPoint.abs(this.serveBase[0]) <= halfCourtWidth) && (FixedPoint.abs(this.serveBase[1]) <= halfCourtLength))
              {
                k = FixedPoint.fixedQuarter;
                adjustedOffset[0] = this.ballVelocity[0];
                adjustedOffset[1] = this.ballVelocity[1];
                adjustedOffset[2] = this.ballVelocity[2];
                applySpinDrag(adjustedOffset);
                VectorMath.addScaled(this.predictedPosition, this.serveBase, adjustedOffset, k);

                if (FixedPoint.abs(this.predictedPosition[1]) > maxY)
                {
                  k = FixedPoint.divide(maxY - FixedPoint.abs(this.serveBase[1]), FixedPoint.abs(adjustedOffset[1]));
                  VectorMath.addScaled(this.predictedPosition, this.serveBase, adjustedOffset, k);
                }

                // The vertical speed at landing is v + a t; it is damped by 0.9 and turned upward
                // as applySpinDrag does, and gives the height a quarter unit after the bounce.
                b = this.ballVelocity[2];
                int accel = gravity + spinOffset;
                b += FixedPoint.multiplySigned(accel, t);
                b = FixedPoint.multiplySigned(b, dragVertical);
                b = FixedPoint.abs(b);
                int halfTimeSquared = FixedPoint.multiply(k, k) / 2;
                this.predictedPosition[2] = (this.serveBase[2] + FixedPoint.multiplySigned(b, k) + FixedPoint.multiplySigned(spinOffset + gravity, halfTimeSquared));
              }
              else
              {
                // smallStep puts the point just beyond the end line.
                k = FixedPoint.divide(halfCourtLength - FixedPoint.abs(this.ballPosition[1]), FixedPoint.abs(this.ballVelocity[1]));
                k += FixedPoint.smallStep;
                VectorMath.addScaled(this.predictedPosition, this.ballPosition, this.ballVelocity, k);
              }
            }
          }

          // With steps of 1/32 and a strict test against 1/16, tickAccum reaches 3/32 on the third
          // step and keeps 1/32. After that, a sample falls every second step, and none are stored
          // once hitCount reaches 3.
          this.tickAccum += frameStep;

          if (this.tickAccum > frameThreshold)
          {
            this.tickAccum -= frameThreshold;

            if (this.hitCount < 3)
            {
              int[] slot = this.historyPos[this.historyHead];
              slot[0] = this.ballPosition[0];
              slot[1] = this.ballPosition[1];
              slot[2] = this.ballPosition[2];

              // Kind 1 marks samples taken while both smash flags are set, kind 2 while only
              // smashTrail is set, and kind 0 otherwise.
              if ((GameScreen.smashShown) && (GameScreen.smashTrail))
              {
                this.historyKind[this.historyHead] = 1;
              }
              else if (GameScreen.smashTrail)
              {
                this.historyKind[this.historyHead] = 2;
              }
              else
              {
                this.historyKind[this.historyHead] = 0;
              }

              slot = this.historyA[this.historyHead];
              slot[0] = this.positions[0][0];
              slot[1] = this.positions[0][1];
              slot[2] = this.positions[0][2];
              slot = this.historyB[this.historyHead];
              slot[0] = this.positions[1][0];
              slot[1] = this.positions[1][1];
              slot[2] = this.positions[1][2];
              this.historyHead += 1;

              // historyCount follows the head until the first wrap and then stays at 128; the head
              // wraps to 0 after slot 127.
              if (this.historyCount < 128)
              {
                this.historyCount = this.historyHead;
              }

              if (this.historyHead >= 128)
              {
                this.historyHead = 0;
              }
            }
          }

          this.prevHeight = this.ballPosition[2];
          this.groundContact = this.prevHeight < 0;
          this.belowTable = this.prevHeight < tableHeight;
          int[] ref;

          // A downward crossing of tableHeight is detected from two steps: aboveTable holds the
          // previous step's height test and belowTable holds the current one. Both are refreshed
          // only at the end of rallyUpdate, so leaving that block early keeps the old values for
          // the next step.
          if ((this.aboveTable) && (this.belowTable))
          {
            projectAtHeight(this.lastSafe, tableHeight);
            ref = this.lastSafe;
            boolean flag;

            checkHit:
            {
              // A ball landing within 0.2 outside a side edge, and no more than 0.2 past an end
              // line, deflects off a rounded edge. The normal tilts from straight up at the edge
              // toward outward across the band: halfway across, k × 64 is 32, an eighth of the 256
              // wrap range, giving (±0.707, 0, 0.707).
              if ((FixedPoint.abs(ref[0]) >= halfCourtWidth) && (FixedPoint.abs(ref[0]) < halfCourtWidth + tolerance) && (FixedPoint.abs(ref[1]) < halfCourtLength + tolerance))
              {
                int k = FixedPoint.divide(FixedPoint.abs(ref[0]) - halfCourtWidth, tolerance);
                clampedVec[0] = ((ref[0] < 0) ? -FixedPoint.sin(k * 64) : FixedPoint.sin(k * 64));
                clampedVec[1] = 0;
                clampedVec[2] = FixedPoint.sin((k * 64) + FixedPoint.fixedSixtyFour);
                // normalize3 leaves the unit direction in tmpVec and returns the speed, so only
                // the direction is reflected and the velocity keeps its speed. The reflection
                // happens only when the ball moves into the surface (negative dot product);
                // otherwise the next test runs.
                k = VectorMath.normalize3(tmpVec, this.ballVelocity);

                if (VectorMath.dot(clampedVec, tmpVec) < 0)
                {
                  reflectVelocity(deltaVec, clampedVec, tmpVec);
                  VectorMath.scale(this.ballVelocity, deltaVec, k);
                  flag = true;
                  break checkHit;
                }
              }

              // Same rounded-edge deflection across an end line, for a ball within the table's
              // width.
              if ((FixedPoint.abs(ref[1]) >= halfCourtLength) && (FixedPoint.abs(ref[1]) < halfCourtLength + tolerance) && (FixedPoint.abs(ref[0]) <= halfCourtWidth))
              {
                int k = FixedPoint.divide(FixedPoint.abs(ref[1]) - halfCourtLength, tolerance);
                clampedVec[0] = 0;
                clampedVec[1] = ((ref[1] < 0) ? -FixedPoint.sin(k * 64) : FixedPoint.sin(k * 64));
                clampedVec[2] = FixedPoint.sin((k * 64) + FixedPoint.fixedSixtyFour);
                k = VectorMath.normalize3(tmpVec, this.ballVelocity);

                if (VectorMath.dot(clampedVec, tmpVec) < 0)
                {
                  reflectVelocity(deltaVec, clampedVec, tmpVec);
                  VectorMath.scale(this.ballVelocity, deltaVec, k);
                  flag = true;
                  break checkHit;
                }
              }

              // A landing on the table counts as a bounce. While hitCount is 1 the receiver has
              // let the ball bounce again, which scores for the last striker, or counts as a net
              // outcome if the ball touched the net body.
              if ((FixedPoint.abs(ref[0]) < halfCourtWidth) && (FixedPoint.abs(ref[1]) < halfCourtLength))
              {
                if (this.hitCount == 1)
                {
                  if (this.doubleBounce)
                  {
                    announceOutcome(2, 1 - this.servingSide);
                  }
                  else
                  {
                    announceOutcome(4, this.servingSide);
                  }
                }

                flag = true;
              }
              else
              {
                // A landing off the table is not a bounce: the ball keeps falling, and the ground
                // test below catches it.
                flag = false;
              }
            }

            if (flag)
            {
              resolveHit();
            }
          }

          // A ball that reaches the floor with no table bounce since the last strike (hitCount 0
          // or below) is out; after one bounce it scores like a second bounce. Either way the ball
          // then bounces off the floor at lastSafe.
          if ((this.aboveGround) && (this.groundContact))
          {
            projectAtHeight(this.lastSafe, 0);

            if (this.hitCount <= 0)
            {
              announceOutcome(3, 1 - this.servingSide);
            }

            if (this.hitCount == 1)
            {
              if (this.doubleBounce)
              {
                announceOutcome(2, 1 - this.servingSide);
              }
              else
              {
                announceOutcome(4, this.servingSide);
              }
            }

            resolveHit();
          }

          // nearNet is true when the ball is level with or beyond the next striker's y, on that
          // striker's side. frontSide is true when the ball is in the next striker's half.
          this.prevDepth = this.ballPosition[1];
          int depth = this.positions[this.servingSide][1];
          this.nearNet = ((FixedPoint.abs(this.prevDepth) >= FixedPoint.abs(depth)) && (FixedPoint.sign(this.prevDepth) == FixedPoint.sign(depth)));
          this.frontSide = (((this.servingSide == 0) && (this.prevDepth < 0)) || ((this.servingSide == 1) && (this.prevDepth > 0)));

          // The ball has just passed y = 0 into the hitter's half. netCrossing is where it
          // crossed that plane.
          if ((this.landingCheck) && (this.frontSide))
          {
            GameScreen.onBallIncoming(this.servingSide);
            projectAtPlane(this.netCrossing, 0);

            // A crossing at |x| < netHalfWidth (9.2, wider than the court) and between tableHeight
            // - 0.2 and tableHeight + 1.5 touches the net.
            if ((this.netCrossing[2] < tableHeight + netHeightAboveTable) && (this.netCrossing[2] > tableHeight - tolerance) && (FixedPoint.abs(this.netCrossing[0]) < netHalfWidth))
            {
              // Below 8.95 the ball hits the net body: it stops at the net, goes back toward the
              // striker at half speed, and scores a net outcome for the receiver. Between 8.95 and
              // 9.15 it clips the tape and carries on slowed, with its vertical speed turned
              // upward at a third.
              if (this.netCrossing[2] < tableHeight + netHeightAboveTable - tolerance)
              {
                this.doubleBounce = true;
                this.ballPosition[0] = this.netCrossing[0];
                this.ballPosition[1] = this.netCrossing[1];
                this.ballPosition[2] = this.netCrossing[2];
                this.ballVelocity[0] = this.ballVelocity[0] / 2;
                this.ballVelocity[1] = (-this.ballVelocity[1] / 2);
                this.spin[0] = 0;
                this.spin[1] = 0;
                announceOutcome(2, 1 - this.servingSide);
              }
              else
              {
                this.outOfBounds = true;

                // A tape touch on the serve is a let, which setPhase(4) does not score.
                if (this.lastShotTag == 0)
                {
                  announceOutcome(1, this.activeSide);
                }

                this.ballVelocity[2] = (FixedPoint.abs(this.ballVelocity[2]) / 3);
                this.ballVelocity[0] = this.ballVelocity[0] / 2;
                this.ballVelocity[1] = this.ballVelocity[1] / 2;
                this.spin[1] = 0;
              }
            }
          }

          rallyUpdate:
          {
            hitCheck:
            {
              if (MainMenuScreen.errorCode == 0 || shotReady)
              {
                int[] hitterPos = this.positions[this.servingSide];  //Receiving Shot

                // The ball has just crossed the next striker's y plane, and strikePoint is where
                // it crossed. For the toss (hitCount -2) the height test is made to pass by using
                // the player's own height.
                if ((this.netCrossPending) && (this.nearNet))
                {
                  int lo = hitterPos[0] - hitHalfRange;
                  int hi = hitterPos[0] + hitHalfRange;
                  projectAtPlane(this.strikePoint, hitterPos[1]);
                  this.historyMark = this.historyHead;

                  if (this.hitCount == -2)
                  {
                    this.strikePoint[2] = hitterPos[2];
                  }

                  // The strike window is open in x (1.25 each way) and uses the same 1.25 for
                  // height.
                  if ((this.strikePoint[0] > lo) && (this.strikePoint[0] < hi) && (FixedPoint.abs(this.strikePoint[2] - hitterPos[2]) < hitHalfRange))
                  {
                    int center = (lo + hi) / 2;
                    // norm runs from -0.5 at the left edge of the window to +0.5 at the right. For
                    // side 0 when not in isResumeA, it angles the shot by up to ±3 units
                    // (edgeAimRange * norm).
                    int norm = FixedPoint.divide(this.strikePoint[0] - center, hitRange);
                    this.ballPosition[0] = this.strikePoint[0];
                    this.ballPosition[1] = this.strikePoint[1];
                    this.ballPosition[2] = this.strikePoint[2];
                    int aimAngle = 0;

                    if ((this.servingSide != 1) && (!MainMenuScreen.isResumeA))
                    {
                      aimAngle = FixedPoint.multiplySigned(norm, -edgeAimRange);
                    }

                    // If an outcome is already recorded, the ball is not returned and the point
                    // ends here.
                    if ((lastOutcome != 0) && (phase == 2))
                    {
                      setPhase(4);
                    }
                    else
                    {
                      // A shot by side 1 clears both smash flags. A shot by side 0 after a smash
                      // was shown keeps its trail.
                      if (this.servingSide == 1)
                      {
                        GameScreen.smashTrail = false;
                        GameScreen.smashShown = false;
                      }
                      else if (GameScreen.smashShown)
                      {
                        GameScreen.smashTrail = true;
                      }

                      // lastShotTag is -1 at the toss strike, so the serve does not count as a
                      // rally shot.
                      if (this.lastShotTag >= 0)
                      {
                        GameScreen.rallyCount += 1;
                      }

                      int skill = getShotSkill(this.servingSide);
                      int variant = -1;
                      int threshold = FixedPoint.fixedThird * 2;
                      int minDist = FixedPoint.fixedThird;
                      int maxDist = FixedPoint.fixedOne + FixedPoint.fixedHalf;

                      // Error chance for a computer striker; both percentages shrink as idleTicks
                      // nears 2/3 and as targetDistance nears 1/3. With idleTicks 1/3 and
                      // targetDistance 3/4, idlePct is 50 and distPct 35. A roll below both, then
                      // a second roll above the shot skill, picks variant 0, 1 or 2.
                      if ((isAiSide(this.servingSide)) && (targetDistance > minDist) && (idleTicks < threshold))
                      {
                        int idlePct = FixedPoint.toInt(FixedPoint.divide(threshold - idleTicks, threshold) * 100);
                        int distPct = FixedPoint.toInt(FixedPoint.divide(targetDistance - minDist, maxDist - minDist) * 100);
                        int roll = randomInt(0, 100);

                        if ((roll < idlePct) && (roll < distPct) && (randomInt(0, 100) > skill))
                        {
                          variant = randomInt(0, 2);
                        }
                      }

                      // A computer striker that has waited less than 1/10 plays shotVariant 0.
                      if ((isAiSide(this.servingSide)) && (idleTicks < FixedPoint.fixedTenth))
                      {
                        GameScreen.shotVariant = 0;
                      }

                      // A computer side's shotVariant 1 stands only while the player is no higher
                      // than 7.65 + 1.5 + 5 = 14.15. In that case, an earlier error or a roll at
                      // or above the skill becomes variant 1; otherwise the shot turns into
                      // shotVariant 4.
                      if ((isAiSide(this.servingSide)) && (GameScreen.shotVariant == 1) && (this.positions[this.servingSide][2] <= tableHeight + netHeightAboveTable + FixedPoint.fixedFive))
                      {
                        if (variant == -1)
                        {
                          if (randomInt(0, 100) >= skill)
                          {
                            variant = 2;
                          }
                          else
                          {
                            variant = -1;
                          }
                        }

                        if (variant != -1)
                        {
                          variant = 1;
                        }
                        else
                        {
                          GameScreen.shotVariant = 4;
                        }
                      }

                      idleTicks = 0;

                      // hitCount 0 means the ball has not bounced since the last strike, so this
                      // strike is a volley unless the ball was already going out.
                      if (this.hitCount == 0)
                      {
                        // The ball was headed out, so score it as out. Then send it toward the
                        // centre of its own half's end line, reaching table height after one time
                        // unit.
                        if ((FixedPoint.abs(this.serveBase[0]) > halfCourtWidth) || (FixedPoint.abs(this.serveBase[1]) > halfCourtLength))
                        {
                          announceOutcome(3, 1 - this.servingSide);
                          int[] fb = new int[] { 0, halfCourtLength, tableHeight };

                          if (this.ballPosition[1] < 0)
                          {
                            fb[1] = -fb[1];
                          }

                          this.spin[0] = 0;
                          this.spin[1] = 0;
                          this.ballVelocity[0] = (fb[0] - this.ballPosition[0]);
                          this.ballVelocity[1] = (fb[1] - this.ballPosition[1]);
                          this.ballVelocity[2] = (fb[2] - this.ballPosition[2]);
                          this.ballVelocity[2] = speedToTable(FixedPoint.fixedOne, 0);
                          break hitCheck;
                        }

                        // A volley credits the previous striker.
                        announceOutcome(5, this.servingSide);
                      }

                      GameScreen.settleShot(this.servingSide);
                      this.paddleSound = randomInt(3, 5);

                      GameApp.soundBank.playSound(GameApp.sfxIds[this.paddleSound]);

                      // Side 1 starts from fixedOneTwentyEight, half of the wrap range, which
                      // reverses the y part of the direction built from side 0's start at 0.
                      if (this.servingSide != 0)
                      {
                        aimAngle = FixedPoint.fixedOneTwentyEight;
                      }

                      aimAngle += randomInt(-aiVariance, aiVariance);

                      // Each shotVariant reshapes targetDistance, spin and aim. Variant 4 with
                      // targetDistance 0.5 and lastShotDistance 0.5 gives 0.25 + (0.375 + 0.25) /
                      // 2 = 0.5625 and adds 0.5 to spin[1].
                      if (GameScreen.shotVariant == 4)
                      {
                        targetDistance = (targetDistance / 2 + (lastShotDistance * 3 / 4 + FixedPoint.fixedQuarter) / 2);
                        targetDistance = FixedPoint.clamp(targetDistance, 0, FixedPoint.fixedOne);
                        this.spin[1] += lastShotDistance;
                      }

                      // Variants 2 and 3 blend twice: with 0.5 and 0.5 this step gives 0.5, then
                      // the step below gives 0.5 / 2 + 0.5 = 0.75, and the aim turns by ∓24 ×
                      // lastShotDistance.
                      if ((GameScreen.shotVariant == 2) || (GameScreen.shotVariant == 3))
                      {
                        targetDistance = (targetDistance / 2 + lastShotDistance / 2);
                        targetDistance = FixedPoint.clamp(targetDistance, 0, FixedPoint.fixedOne);
                      }

                      // Variant 5 with 0.6 and 0.3 gives 0.2 + 0.333 - 0.1 ≈ 0.433 and takes 0.3
                      // off spin[1].
                      if (GameScreen.shotVariant == 5)
                      {
                        targetDistance = (targetDistance / 3 + (FixedPoint.fixedThird - lastShotDistance / 3));
                        targetDistance = FixedPoint.clamp(targetDistance, 0, FixedPoint.fixedOne);
                        this.spin[1] -= lastShotDistance;
                      }

                      // Variant 1 is not clamped: a lastShotDistance of 1 gives targetDistance 1.5
                      // and a speed of 1.5 × 25 + 20 = 57.5, above swingMax.
                      if (GameScreen.shotVariant == 1)
                      {
                        targetDistance = (lastShotDistance * 3 / 2);
                        this.spin[1] += lastShotDistance / 2;
                        aimAngle += FixedPoint.multiplySigned(serveSpread, GameScreen.smashLean[this.servingSide]);
                      }

                      // Variant 0 pulls the length toward 1/4: 0.75 becomes 0.1875 + 0.1875 =
                      // 0.375.
                      if (GameScreen.shotVariant == 0)
                      {
                        targetDistance = (targetDistance / 4 + FixedPoint.fixedQuarter * 3 / 4);
                        targetDistance = FixedPoint.clamp(targetDistance, 0, FixedPoint.fixedOne);
                      }

                      if (GameScreen.shotVariant == 2)
                      {
                        aimAngle -= FixedPoint.multiplySigned(serveSpread, lastShotDistance);
                        targetDistance = (targetDistance / 2 + FixedPoint.fixedHalf);
                        targetDistance = FixedPoint.clamp(targetDistance, 0, FixedPoint.fixedOne);
                      }

                      if (GameScreen.shotVariant == 3)
                      {
                        aimAngle += FixedPoint.multiplySigned(serveSpread, lastShotDistance);
                        targetDistance = (targetDistance / 2 + FixedPoint.fixedHalf);
                        targetDistance = FixedPoint.clamp(targetDistance, 0, FixedPoint.fixedOne);
                      }

                      int adjusted = 0;

                      // A serve aims by the server's lateral control. Other shots are clamped
                      // between the angles to the two sideTargets; a variant 0 error instead
                      // pushes the aim three units past the nearer limit and sets adjusted, which
                      // skips the depth jitter.
                      if (this.hitCount == -2)
                      {
                        if (this.servingSide == 0)
                        {
                          aimAngle -= FixedPoint.multiplySigned(this.accumulatedSpin[this.servingSide], skillSpread);
                        }
                        else
                        {
                          aimAngle += FixedPoint.multiplySigned(this.accumulatedSpin[this.servingSide], skillSpread);
                        }
                      }
                      else
                      {
                        int side = this.servingSide;
                        int biasAngle = side == 0 ? 0 : FixedPoint.fixedOneTwentyEightCopy;
                        toLeftPost[0] = (sideTargets[side][0][0] - this.positions[side][0]);
                        toLeftPost[1] = (sideTargets[side][0][1] - this.positions[side][1]);
                        int start = directionAngle(toLeftPost) + biasAngle;
                        if (side == 1)
                        {
                          start = biasAngle - directionAngle(toLeftPost);
                        }

                        toRightPost[0] = (sideTargets[side][1][0] - this.positions[side][0]);
                        toRightPost[1] = (sideTargets[side][1][1] - this.positions[side][1]);
                        int end = directionAngle(toRightPost) + biasAngle;
                        if (side == 1)
                        {
                          end = biasAngle - directionAngle(toRightPost);
                        }

                        int lower = Math.min(start, end);
                        int upper = Math.max(start, end);

                        if (aimAngle < lower)
                        {
                          aimAngle = lower;

                          if (variant == 0)
                          {
                            adjusted = 1;
                            aimAngle = lower - FixedPoint.fixedThree;
                          }
                        }
                        else if (aimAngle > upper)
                        {
                          aimAngle = upper;

                          if (variant == 0)
                          {
                            adjusted = 1;
                            aimAngle = upper + FixedPoint.fixedThree;
                          }
                        }
                      }

                      // Wraps the aim into the range 0 to fixedTwoHundredFiftySix before the
                      // direction is built.
                      while (aimAngle < 0)
                      {
                        aimAngle += FixedPoint.fixedTwoHundredFiftySix + 1;
                      }

                      while (aimAngle > FixedPoint.fixedTwoHundredFiftySix)
                      {
                        aimAngle -= (FixedPoint.fixedTwoHundredFiftySix + 1);
                      }

                      // The direction is (sin a, sin(a + fixedSixtyFour)) scaled to speed
                      // targetSwing. A targetDistance of 0.75 gives 0.75 × 25 + 20 = 38.75; under
                      // isResumeB the cap rises to 56.25 for shots other than the toss.
                      this.ballVelocity[0] = FixedPoint.sin(aimAngle);
                      this.ballVelocity[1] = FixedPoint.sin(aimAngle + FixedPoint.fixedSixtyFour);
                      directionAngle(this.ballVelocity);
                      int maxSwing = swingMax;

                      if ((MainMenuScreen.isResumeB) && (this.hitCount != -2))
                      {
                        maxSwing = FixedPoint.multiplySigned(swingMax, FixedPoint.fixedOne + FixedPoint.fixedQuarter);
                      }

                      int targetSwing = FixedPoint.multiplySigned(targetDistance, maxSwing - swingOffset) + swingOffset;
                      this.ballVelocity[0] = FixedPoint.multiplySigned(this.ballVelocity[0], targetSwing);
                      this.ballVelocity[1] = FixedPoint.multiplySigned(this.ballVelocity[1], targetSwing);
                      // scaleY is a negative landing depth, flipped for side 0 below, so the ball
                      // lands in the other half. By default it runs from 7.025 to 13.05 with
                      // targetDistance: 0.5 gives 10.04, about 9.03 after the 0.9 factor.
                      int scaleY;

                      if (GameScreen.shotVariant == 4)
                      {
                        scaleY = -FixedPoint.lerp(lastShotDistance, courtLength / 3, (halfCourtLength - FixedPoint.fixedOne));
                      }
                      else if (GameScreen.shotVariant == 5)
                      {
                        scaleY = -FixedPoint.lerp(lastShotDistance, courtLength / 8, courtLength / 3);

                        if (this.hitCount != -2)
                        {
                          this.ballVelocity[0] = (this.ballVelocity[0] * 3 / 4);
                          this.ballVelocity[1] = (this.ballVelocity[1] * 3 / 4);
                        }
                      }
                      else
                      {
                        scaleY = -FixedPoint.lerp(targetDistance, courtLength / 4, (halfCourtLength - FixedPoint.fixedOne));
                      }

                      int targetDepth = FixedPoint.multiplySigned(scaleY, FixedPoint.parse("0.9"));

                      // The serve lands in the server's own half instead, at 7.025 shifted by
                      // spinAngle; the sign flip below places it at negative y for side 0.
                      if (this.hitCount == -2)
                      {
                        targetDepth = quarterCourtLength + FixedPoint.lerp(this.spinAngle[this.servingSide], FixedPoint.fixedTwo, -FixedPoint.fixedTwo);
                      }

                      // A variant 1 error moves the depth by 1.0 to 3.0, either way with equal
                      // odds.
                      if ((this.hitCount > -2) && (variant == 1) && (adjusted == 0))
                      {
                        int jitter = FixedPoint.fromInt(randomInt(10, 30)) / 10;

                        if (randomInt(0, 100) < 50)
                        {
                          targetDepth -= jitter;
                        }
                        else
                        {
                          targetDepth += jitter;
                        }
                      }

                      if (this.servingSide == 0)
                      {
                        targetDepth = -targetDepth;
                      }

                      directionAngle(this.ballVelocity);
                      int netSpin = computeSpinOffset();
                      int flightTime = FixedPoint.divide(targetDepth - this.ballPosition[1], this.ballVelocity[1]);

                      // Vertical speed is chosen so the ball, under gravity plus spin, is at table
                      // height when it reaches targetDepth. This divides by ballVelocity[1] and
                      // needs it nonzero.
                      this.ballVelocity[2] = speedToTable(flightTime, netSpin);
                      // Vertical noise of up to ±1 times targetDistance; isResumeB trims it to two
                      // thirds.
                      int noise = randomInt(FixedPoint.parse("-1.0"), FixedPoint.parse("1.0"));

                      if (MainMenuScreen.isResumeB)
                      {
                        noise = (noise * 2 / 3);
                      }

                      this.ballVelocity[2] += FixedPoint.multiplySigned(noise, targetDistance);
                      GameScreen.onPlayerHit(this.servingSide);

                      // A strike in play resets the count to 0. The toss strike moves -2 to -1, so
                      // the serve's own-side bounce brings it to 0 and the far-side bounce to 1.
                      if (this.hitCount >= 0)
                      {
                        this.hitCount = 0;
                      }
                      else
                      {
                        this.hitCount += 1;
                      }

                      // A new flight starts with the tracking flags clear, so updateTargets keeps
                      // both players at their control positions until a flag is set again.
                      this.bounceFlags[1] = (this.bounceFlags[0] = false);
                      this.netFlags[1] = (this.netFlags[0] = false);
                      this.pointFlags[1] = (this.pointFlags[0] = false);

                      if (this.servingSide == 1)
                      {
                        specialShot = false;
                        int slot = recentCount % 3;

                        recentPositions[slot][0] = this.positions[this.servingSide][0];
                        recentPositions[slot][1] = this.positions[this.servingSide][1];
                        recentCount += 1;
                        serveTarget[0] = 0;
                        serveTarget[1] = (-halfCourtLength);

                        // After three strikes by side 1, serveTarget averages them: x is the sum
                        // over 5, and y is (-3 × 14.05 - sum of y) / 5. Three strikes at y = 16
                        // give (-42.15 - 48) / 5 ≈ -18.03.
                        if (recentCount >= 3)
                        {
                          int sumZ = -halfCourtLength * 3;
                          int sumX = 0;

                          for (int n = 0; n < 3; n++)
                          {
                            sumX += recentPositions[n][0];
                            sumZ -= recentPositions[n][1];
                          }

                          serveTarget[0] = FixedPoint.divide(sumX, FixedPoint.fromInt(5));
                          serveTarget[1] = FixedPoint.divide(sumZ, FixedPoint.fromInt(5));
                        }

                        // Once lastShotTag passes 2, the chance of a special shot grows with each
                        // strike and falls with skill. With a column 3 fraction of 0.95,
                        // lastShotTag 3 gives 0.05 against a roll up to 1/8, about a 40% chance;
                        // the multiplier grows by one per strike.
                        if (this.lastShotTag > 2)
                        {
                          int elapsed = FixedPoint.clamp(this.lastShotTag - 2, 0, 22);
                          elapsed *= (FixedPoint.fixedOne - skillFraction(playerSkill[this.servingSide], 3));

                          specialShot = randomInt(0, FixedPoint.fixedEighth) < elapsed;

                          if (specialShot)
                          {
                            serveTarget[0] = randomInt(courtLength / 3, courtLength);
                            if (randomInt(0, FixedPoint.fixedOne) > FixedPoint.fixedHalf)
                            {
                              serveTarget[0] = (-serveTarget[0]);
                            }
                          }
                        }
                      }

                      // The striker gets a full cooldown before the side flip. After the flip,
                      // resetRally rearms the detectors for the new receiver, who gets the shorter
                      // cooldown.
                      this.cooldown[this.servingSide] = shotPower(this.servingSide, true);
                      this.servingSide = (1 - this.servingSide);
                      resetRally();
                      this.lastShotTag += 1;
                      this.cooldown[this.servingSide] = shotPower(this.servingSide, false);

                      if (specialShot)
                      {
                        this.cooldown[this.servingSide] += tempoBonus;
                      }
                    }
                  }
                  else if ((lastOutcome != 0) && (phase == 2))
                  {
                    setPhase(4);
                    break rallyUpdate;
                  }
                }
              }
            }

            // Detector state carried into the next step, computed for the side now due to strike.
            int receiverDepth = this.positions[this.servingSide][1];
            this.netCrossPending = ((FixedPoint.abs(this.prevDepth) < FixedPoint.abs(receiverDepth)) || (FixedPoint.sign(this.prevDepth) == -FixedPoint.sign(receiverDepth)));
            this.landingCheck = (((this.servingSide == 0) && (this.prevDepth > 0)) || ((this.servingSide == 1) && (this.prevDepth < 0)));
            this.aboveGround = this.prevHeight >= 0;
            this.aboveTable = this.prevHeight >= tableHeight;
            prevPosition[0] = this.ballPosition[0];
            prevPosition[1] = this.ballPosition[1];
            prevPosition[2] = this.ballPosition[2];
          }

          shotTimer += frameStep;

          // With a non-zero errorCode, one step runs per frame and any backlog is dropped.
          if (MainMenuScreen.errorCode != 0)
          {
            shotTimer = 0;
            break;
          }
        }

        // Both steps were used and the loop is still behind, so the remaining debt is discarded
        // and later frames do not try to catch up.
        if (count == 0)
        {
          shotTimer = 0;
        }
      }
    }

    // On hitCount above 3, or the ball more than twice the court size from the centre, the rally
    // ends. It is out if the ball has not bounced since the last strike, and otherwise a point for
    // the last striker.
    if ((this.phase == 2) && ((this.hitCount > 3) || (FixedPoint.abs(this.ballPosition[0]) > courtWidth * 2) || (FixedPoint.abs(this.ballPosition[1]) > courtLength * 2)))
    {
      if (this.hitCount <= 0)
      {
        announceOutcome(3, 1 - this.servingSide);
      }
      else
      {
        announceOutcome(4, this.servingSide);
      }

      setPhase(4);
    }
  }

  // Chooses the computer's next shot type from the weighted table.
  public final void planAiShot(int side)
  {
    // Aims from where the ball is expected to meet this side; timeToReach is that distance divided
    // by the ball's y speed.
    lastPositions[side][0] = predictedPosition[0];
    lastPositions[side][1] = predictedPosition[1];
    lastPositions[side][2] = predictedPosition[2];
    int[] angles = shotAngles[side];
    int timeToReach = FixedPoint.divide(FixedPoint.sqrt(FixedPoint.multiply(lastPositions[side][0] - ballPosition[0], lastPositions[side][0] - ballPosition[0]) + FixedPoint.multiply(lastPositions[side][1] - ballPosition[1], lastPositions[side][1] - ballPosition[1])), ballVelocity[1]);
    int skill = getShotSkill(side);
    int[] toLeft = { sideTargets[side][0][0] - lastPositions[side][0], sideTargets[side][0][1] - lastPositions[side][1] };
    int leftAngle = directionAngle(toLeft);
    VectorMath.length2(toLeft);
    int[] toRight = { sideTargets[side][1][0] - lastPositions[side][0], sideTargets[side][1][1] - lastPositions[side][1] };
    int rightAngle = directionAngle(toRight);
    VectorMath.length2(toRight);
    FixedPoint.divide(FixedPoint.fixedOne, angles[3]);
    int opponent = 1 - side;
    FixedPoint.abs(lastPositions[side][0] - positions[opponent][0]);
    // The gaps between the opponent and each target post show which side is more open.
    int rightGap = FixedPoint.abs(sideTargets[side][1][0] - positions[opponent][0]);
    int leftGap = FixedPoint.abs(sideTargets[side][0][0] - positions[opponent][0]);
    // A post's reach fraction is its angle over serveSpread, clamped to 0 to 1. A post counts as
    // reachable when its fraction is below 0.5 plus how far GameScreen.playerSpeed carries the
    // player in timeToReach.
    int rightReach = FixedPoint.clamp(FixedPoint.divide(FixedPoint.abs(rightAngle), serveSpread), 0, FixedPoint.fixedOne);
    int leftReach = FixedPoint.clamp(FixedPoint.divide(FixedPoint.abs(leftAngle), serveSpread), 0, FixedPoint.fixedOne);
    int moveRange = FixedPoint.multiply(GameScreen.playerSpeed, timeToReach);
    int reachLimit = FixedPoint.fixedHalf + moveRange;
    boolean leftReachable = leftReach < reachLimit;
    boolean rightReachable = rightReach < reachLimit;
    secondaryShotKind = 0;

    // Type 4 runs over several calls and is not rolled again until it sets shotTypeChoice back to
    // -1; any other choice is rolled afresh on each call.
    if (shotTypeChoice[side] != 4)
    {
      int total = 0;

      for (int type = 0; type < 9; type++)
      {
        // A type not allowed in this call keeps no range from an earlier one.
        shotRanges[type][0] = 0;
        shotRanges[type][1] = 0;
        // A type takes part when the shot skill reaches its minimum (types 5 to 8 need 0) and its
        // board test passes; its weight then gets a slice of [0, total). With skill 45, types 0, 1
        // and 5 to 8 pass the skill test. If all are allowed, total is 230 and a roll of 100 falls
        // in type 1's slice [70, 120).
        if (skill >= shotWeights[type])
        {
          int[] typeAngles = shotAngles[side];
          int reachTime = FixedPoint.divide(FixedPoint.sqrt(FixedPoint.multiply(lastPositions[side][0] - ballPosition[0], lastPositions[side][0] - ballPosition[0]) + FixedPoint.multiply(lastPositions[side][1] - ballPosition[1], lastPositions[side][1] - ballPosition[1])), ballVelocity[1]);
          int ballGap = FixedPoint.abs(lastPositions[side][0] - positions[opponent][0]);
          int rightPostGap = FixedPoint.abs(sideTargets[side][1][0] - positions[opponent][0]);
          int leftPostGap = FixedPoint.abs(sideTargets[side][0][0] - positions[opponent][0]);
          int inverseAngle = FixedPoint.divide(FixedPoint.fixedOne, typeAngles[3]);
          boolean allowed;

          switch (type)
          {
            // Type 0 needs the two post gaps to differ by more than 5. Type 1 needs a reach time
            // of at least half of 1 / shotAngles[3] and a ball at least 3.85 across from the
            // opponent. Type 2 needs the opponent more than 18.73 from the net, type 3 needs the
            // opponent's lateral control off centre, and type 6 needs only the time test.
            case 0:
              allowed = !(leftPostGap <= FixedPoint.fixedFive + rightPostGap && rightPostGap <= FixedPoint.fixedFive + leftPostGap);
              break;
            case 1:
              allowed = inverseAngle / 2 <= reachTime && ballGap >= quarterCourtWidth;
              break;
            case 2:
              if (opponent == 1)
              {
                allowed = FixedPoint.abs(positions[opponent][1]) >= sixthCourtLength + halfCourtLength;
              }
              else
              {
                allowed = positions[opponent][1] <= -(sixthCourtLength + halfCourtLength);
              }
              break;
            case 3:
              allowed = FixedPoint.abs(accumulatedSpin[opponent]) > 0;
              break;
            case 4:
            case 5:
            case 7:
            case 8:
              allowed = true;
              break;
            case 6:
              allowed = inverseAngle / 2 <= reachTime;
              break;
            default:
              allowed = true;
              break;
          }

          if (allowed)
          {
            shotRanges[type][0] = total;
            total += shotWeightTable[type];
            shotRanges[type][1] = total;
            shotIndex[type] = type;
          }
        }
      }

      // The roll lies in [0, total - 1], and the slices are contiguous, so it lands in exactly one
      // allowed type's range.
      int roll = randomInt(0, total - 1);

      for (int type = 0; type < shotIndex.length; type++)
      {
        if (roll >= shotRanges[type][0] && roll < shotRanges[type][1])
        {
          shotTypeChoice[side] = shotIndex[type];
          break;
        }
      }
    }

    // Turns the type into shotKind: 2 and 3 are the two post directions, 1 carries an optional
    // secondary direction, types 2 and 7 give 5, and type 8 gives 4. Type 0 with no clear gap
    // leaves shotKind as it was.
    switch (shotTypeChoice[side])
    {
      case 0:
        if (leftGap > FixedPoint.fixedFive + rightGap)
        {
          shotKind = 2;
          shotParam = FixedPoint.fixedOne;
          break;
        }

        if (rightGap > FixedPoint.fixedFive + leftGap)
        {
          shotKind = 3;
          shotParam = FixedPoint.fixedOne;
        }
        break;
      case 1:
      case 6:
        shotKind = 1;
        shotParam = FixedPoint.fixedOne;

        if (randomInt(0, 100) < 50)
        {
          secondaryShotKind = rightReach > leftReach ? 3 : 2;
        }
        else if (randomInt(0, 100) < 50)
        {
          secondaryShotKind = rightGap > leftGap ? 3 : 2;
        }

        if (secondaryShotKind != 0)
        {
          secondaryShotKind = (secondaryShotKind == 2 ? leftAngle : rightAngle) > 0 ? 2 : 3;
        }
        break;
      case 2:
      case 7:
        shotKind = 5;
        shotParam = FixedPoint.fixedOne;
        break;
      case 3:
      {
        // Type 3 follows the opponent's lateral control, with the sign read the other way for side
        // 1. The shot goes to the post on that side only if that post is reachable.
        boolean movingRight = opponent == 0 ? accumulatedSpin[0] > 0 : accumulatedSpin[1] < 0;
        boolean movingLeft = opponent == 0 ? accumulatedSpin[0] < 0 : accumulatedSpin[1] > 0;

        if (movingRight && rightReachable)
        {
          shotKind = 3;
          shotParam = FixedPoint.fixedOne;
          break;
        }

        if (movingLeft && leftReachable)
        {
          shotKind = 2;
          shotParam = FixedPoint.fixedOne;
        }
        break;
      }
      case 4:
        // Type 4: the first call picks a direction and a count from 2 to 4; each later call
        // repeats that direction while the count is positive. After that, it plays the other
        // direction once and releases the choice.
        if (shotDelayed[side])
        {
          if (delayCount[side] <= 0)
          {
            shotKind = delayedShot[side] == 2 ? 3 : 2;
            shotParam = FixedPoint.fixedOne;
            shotTypeChoice[side] = -1;
            shotDelayed[side] = false;
            break;
          }

          shotKind = delayedShot[side];
          shotParam = FixedPoint.fixedOne;
          delayCount[side]--;
          break;
        }

        shotDelayed[side] = true;
        delayCount[side] = randomInt(2, 4);
        shotKind = randomInt(0, 1) == 0 ? 2 : 3;
        delayedShot[side] = shotKind;
        break;
      case 5:
        shotKind = randomInt(0, 100) > 50 ? 3 : 2;
        break;
      case 8:
        shotKind = 4;
        shotParam = FixedPoint.fixedOne;
        break;
      default:
        break;
    }

    // Kinds 2 and 3 are finally set by the sign of the chosen post's angle, so the result names a
    // direction by angle sign, whichever post was picked.
    if (shotKind == 2 || shotKind == 3)
    {
      int angle = shotKind == 2 ? leftAngle : rightAngle;
      shotExtra = FixedPoint.fixedOne;
      shotKind = angle > 0 ? 2 : 3;
    }
  }

  /**
   * Shared defaults, set once when the class loads, before any instance exists. Later constructor
   * calls reseed random and rebuild the net corners.
   */
  static
  {
    random = new Random();
    tag = "GameLogic";
    
    shotPaths = new int[2][4][3];
    netCorners = new int[4][3];
    netTapeCorners = new int[4][3];
    lastPositions = new int[2][3];
    shotKind = 0;
    secondaryShotKind = 0;
    shotParam = 0;
    shotExtra = 0;
    idleTicks = 0;
    recentPositions = new int[3][2];
    recentCount = 0;
    serveTarget = new int[] { 0, 0, 0 };
    specialShot = false;
    playerSkill = new int[] { 0, 1 };
    fullPower = FixedPoint.fixedOne;
    halfPower = FixedPoint.fixedQuarter * 3;
    defaultSpacing = FixedPoint.fixedHalf;
    tempoBonus = FixedPoint.fixedQuarter;
    shotAngles = new int[2][6];
    // Row 0's column 3 entry is 30, so a side on that row has a shot skill of 25.
    skillTable = new int[][] { 
        { 40, 60, 40, 30, 50 }, 
        { 60, 70, 40, 40, 50 }, 
        { 65, 55, 60, 55, 60 }, 
        { 60, 65, 70, 60, 60 }, 
        { 70, 60, 65, 70, 60 }, 
        { 70, 80, 85, 85, 70 }, 
        { 80, 85, 80, 70, 70 }, 
        { 85, 80, 85, 80, 70 }, 
        { 90, 75, 70, 85, 70 }, 
        { 80, 95, 90, 90, 80 }, 
        { 90, 90, 80, 90, 80 }, 
        { 90, 80, 95, 90, 80 }, 
        { 100, 90, 100, 100, 90 }, 
        { 90, 100, 100, 100, 90 }, 
        { 100, 100, 100, 100, 100 } };
    targetDistance = 0;
    lastShotDistance = 0;
    spareTimer = 0;
    // 24 / 7.7 × 2 ≈ 6.23.
    maxSwingWidth = FixedPoint.divide(skillSpread, halfCourtWidth) * 2;
    shotReady = false;
    shotTimer = 0;
    turnPending = false;
    syncOk = true;
    syncTarget = -1;
    shotWeights = new int[] { 30, 40, 50, 60, 70, 0, 0, 0, 0 };
    shotWeightTable = new int[] { 70, 50, 30, 60, 30, 50, 20, 10, 30 };
    shotIndex = new int[9];
    shotRanges = new int[9][2];
    shotDelayed = new boolean[] { false, false };
    shotTypeChoice = new int[] { -1, -1 };
    delayCount = new int[] { 0, 0 };
    delayedShot = new int[] { 0, 0 };
  }

  /**
   * Allocates one match's state. It also changes shared data: it reseeds random and rewrites
   * netCorners and netTapeCorners.
   */
  public GameLogic()
  {
    this.positions = new int[2][3];
    this.predictedPosition = new int[3];
    this.serveBase = new int[3];
    this.ballPosition = new int[3];
    this.ballVelocity = new int[3];
    this.spin = new int[2];
    this.hitCount = 0;
    this.netCrossPending = true;
    this.nearNet = false;
    this.landingCheck = true;
    this.frontSide = false;
    this.aboveTable = true;
    this.belowTable = false;
    this.aboveGround = true;
    this.groundContact = false;
    this.prevHeight = 0;
    this.prevDepth = 0;
    this.startDelay = FixedPoint.fixedOneTwentyEight;
    this.strikePoint = new int[3];
    this.netCrossing = new int[3];
    this.lastSafe = new int[3];
    this.scoreCount = new int[2];
    this.activeSide = 0;
    this.servingSide = 1;
    this.sameSideHits = 0;
    this.rallyDone = false;
    this.isSet = true;
    this.doubleBounce = false;
    this.outOfBounds = false;
    this.lastShotTag = -1;
    this.lastOutcome = 0;
    this.lastWinner = 0;
    this.winningSide = 0;
    this.accumulatedSpin = new int[2];
    this.spinAngle = new int[2];
    this.spinRate = new int[2];
    this.bounceFlags = new boolean[2];
    this.netFlags = new boolean[2];
    this.pointFlags = new boolean[2];
    this.historyPos = new int[128][3];
    this.historyA = new int[128][3];
    this.historyB = new int[128][3];
    this.historyKind = new byte[128];
    this.historyHead = 0;
    this.tickAccum = 0;
    this.historyCount = 0;
    this.historyMark = 0;
    this.cooldown = new int[2];
    
    paddleSound = randomInt(3, 5);
    bounceSound = randomInt(0, 2);
    this.frameCounter = 0;
    this.lastClock = 0L;

    // The clock value is cut to int before seeding, and every new instance reseeds the shared
    // generator.
    random.setSeed((int) System.currentTimeMillis());
    
    // Net rectangle at y = 0 across |x| = 9.2: rows 0 and 1 are the bottom corners at table
    // height, and rows 2 and 3 the top corners 1.5 higher.
    netCorners[0][0] = -netHalfWidth;
    netCorners[0][1] = 0;
    netCorners[0][2] = tableHeight;
    netCorners[1][0] = netHalfWidth;
    netCorners[1][1] = 0;
    netCorners[1][2] = tableHeight;
    netCorners[2][0] = netHalfWidth;
    netCorners[2][1] = 0;
    netCorners[2][2] = (tableHeight + netHeightAboveTable);
    netCorners[3][0] = -netHalfWidth;
    netCorners[3][1] = 0;
    netCorners[3][2] = (tableHeight + netHeightAboveTable);

    for (int j = 0; j < 4; j++)
    {
      netTapeCorners[j][0] = netCorners[j][0];
      netTapeCorners[j][1] = netCorners[j][1];
      netTapeCorners[j][2] = netCorners[j][2];
    }

    // The tape's rows 0 and 1 sit 1.3 higher than the net's, at tableHeight + 1.3 = 8.95.
    netTapeCorners[0][2] += netHeightAboveTable - tolerance;
    netTapeCorners[1][2] += netHeightAboveTable - tolerance;
  }
}
