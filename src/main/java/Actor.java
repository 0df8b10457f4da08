/*
 * Drives the game's objects from one class: the hero, several enemy kinds, props, loot, a mount
 * helper and invisible triggers, told apart by the type field. An actor is filled from a scene
 * record or spawned at runtime, then start picks a per-type state table and init routine, and for
 * most types the first update commits the queued state. After that, update runs the type's state
 * machine through updateByType each tick and usually ends in moveAndCollide, while paint draws the
 * current frame and advances the animation. States are rows of five ints chosen by nextState
 * through applyState, which sets mode, animation and behaviour flags and restarts modeTimer. Hits
 * pass through static flags and damage values: the attacking side publishes its attack kind in
 * moveAndCollide and the other side reads them in applyHeroEffects.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 游戏角色和对象的核心类。
 * 管理状态机、动画、物理、碰撞检测、控制类型(0-17)等。
 */
public class Actor {
	/**
	 * Set by initPlayer for any type 0 actor whose animation is not 21; enemy AI, hit tests and
	 * triggers read its position directly.
	 */
	public static Actor hero;				// 当前主角
	public static Actor lastProp;	// 最近初始化的类型 2 角色
	public GameCanvas gameCanvas;
	public int blinkTimer = 50;				// 闪烁效果计时器
	public static int defaultCapacity = 15;
	public int variant;
	/**
	 * Set after the hero stands idle for 24 ticks and cleared when idle gives way to an action or
	 * to riding.
	 */
	public static boolean idleLong;
	public int shellIndex;					// 在数组中的索引
	public int actorId;						// 场景数据中的 ID
	public int delayTimer;					// 延迟计时器
	public SpriteData sprite;				// 精灵数据
	public int animation;					// 当前动画索引
	/**
	 * Values are read as unsigned 16-bit numbers and cast to short, so stored values from 32768 up
	 * come back negative; enemy inits read indices 0 to 8, so their records need at least nine.
	 */
	public short[] params;					// 生成数据数组
	public boolean flipY;					// 垂直翻转标志
	public boolean flipX;					// 水平翻转标志
	/**
	 * When true, loadFrameMotion negates the vertical speed of the motion record for non-hero
	 * actors, and for the hero only in animation 8.
	 */
	public boolean movingUp;
	public short[] boundsA = new short[4];
	public short[] boundsB = new short[4];
	public int stateId;						// 当前状态ID
	public int subState;
	public int[] stateTemplate;
	public int[] stateTable;				// 状态表数据
	public int posX;						// X 位置
	public int posY;						// Y 位置
	public int velX;						// X 速度
	public int velY;						// Y 速度
	public int accelX;						// X 加速度
	public int accelY;						// Y 加速度
	public int animSpeed;
	public int type;						// 控制类型
	public int spawnAnimation;
	public int layer;
	/**
	 * Bit 8 is a one-shot request: applyType sets it, and the next update clears it and applies
	 * nextState. hasFlag and clearFlag ignore the top two bits.
	 */
	public int flags;						// 能力标志
	/**
	 * Rebuilt by applyState as flags OR the row's third column; bit 0x10 holds the last frame
	 * instead of looping, bit 0x4000 removes the actor in paint once the animation ends, bit 0x400
	 * makes deactivate mark the scene flags.
	 */
	public int actionFlags;					// 行为标志
	public short[] projection = new short[2];
	/**
	 * frameTimer counts ticks on the current frame; frameDuration, frameIndex and frameStep come
	 * from the animation's blockData pair at frameStep.
	 */
	public int frameTimer;
	public int frameDuration;
	public int frameIndex;
	public int frameStep;
	/**
	 * Stays true after the first full pass until setAnimation starts a new animation, so state
	 * handlers read it as the animation having played through at least once.
	 */
	public boolean animationDone;			// 动画循环结束标志
	public int palette;
	/**
	 * While a chunk is current, a track id of 0 or more keeps deactivate from releasing the actor.
	 */
	public int trackId;						// 轨迹ID
	/**
	 * Record index into the track used by followPath; kept between calls so the search starts near
	 * the last match.
	 */
	public int pathIndex = 0;				// 路径索引
	public int zOrder;
	public static int tick;
	public static int sessionId;
	private short[] tempBoundsA = new short[4];
	private short[] tempBoundsB = new short[4];
	/**
	 * ORed with each state row's fourth column and only cleared by reset.
	 */
	private int collisionMask;
	/**
	 * Copy of collisionMask for the last move, with bit 0x40 added when terrain or a screen limit
	 * stopped an axis.
	 */
	private int collisionState;
	public final int maxSpeed;

	// 敌人对主角的攻击标志
	public static boolean hitLight;
	/**
	 * hitLight, hitMedium and hitHeavy are set by an attacking enemy in moveAndCollide;
	 * applyHeroEffects maps them to hero states 9, 10 and 19, heavy taking precedence.
	 */
	public static boolean hitMedium;
	public static boolean hitHeavy;
	// 主角对敌人的攻击标志
	public static boolean heroStrike;
	/**
	 * The hero's attack kind for this tick, set by moveAndCollide from the hero's mode; enemy hit
	 * handlers choose their hurt row from these.
	 */
	public static boolean heroPunch;
	public static boolean heroKick;
	public static boolean heroCombo;
	public static boolean heroSpecial;
	public static boolean heroThrow;
	public static boolean heroStun;
	public static boolean heroGrab;
	public static boolean heroJumpHit;
	/**
	 * Shared scratch rectangles {left, top, right, bottom} in pixels; each getBounds call into one
	 * overwrites it, so a result must be used before the next call into the same array.
	 */
	public static short[] boundsWork = new short[4];
	public static short[] boundsTarget = new short[4];
	public static short[] boundsOrigin = new short[4];
	/**
	 * Holds column 0 of the current row, which can differ from the row index; the hero also uses
	 * -100, set directly without a row.
	 */
	public int mode;						// 当前状态模式
	private int prevMode;
	/**
	 * Incremented once per update and zeroed by setMode, so it counts ticks since the last state
	 * change unless a handler resets it.
	 */
	private int modeTimer;					// 状态计时
	private int stateParam;
	private Actor target;
	public short[] hitBuffer;
	private int originX;
	private int originY;
	/**
	 * Set by a type 17 trigger in mode 5 and consumed by the next type 16 actor update.
	 */
	public static boolean captureRequested = false;
	public static final int[] defaultValues = { 10, 1, 0, 21251 };
	public static final int[] emptyTable = {};

	// 刷怪参数(由分数各位拆分)
	public static int waveTrigger;
	/**
	 * Filled by splitScore; waveCount counts the waves a mode 1 trigger has spawned and stops it
	 * at waveMax.
	 */
	public static int waveSize;
	public static int waveType;
	public static int waveAnim;
	public static int waveMax;
	public static int waveCount;

	public static int heroHealth;			// 主角血量
	public static int maxHealth;
	public static int totalScore;
	/**
	 * heroDamage, heroSpecialDamage and grabDamage are copied into heroHitDamage by moveAndCollide
	 * according to the hero's mode.
	 */
	public static int heroDamage;
	public static int heroSpecialDamage;
	public static int heroBonusDamage;
	public static int grabDamage;
	public static int damageBonus;
	public static int damageScale;
	public static int enemyDamage;			// 敌人本次攻击伤害
	public static int heroHitDamage;		// 主角本次攻击伤害

	// 类型 3 参数
	public int type3Hp;
	/**
	 * Copied from params by setupCombatant: hp from index 0, damages from 2, 4 and 6, score 3,
	 * drop 5, palette 7 and the extra value 8.
	 */
	public int type3Score;
	public int type3Param1;
	public int type3Drop;
	public int type3Palette;
	public int type3Damage1;
	public int type3Damage2;
	public int type3Damage3;
	public int type3Param8;
	// 类型 4 参数
	public int type4Hp;
	/**
	 * The type 4 to 7 and 13 sets below use the same parameter slots as type 3, filled by their
	 * own init methods.
	 */
	public int type4Param1;
	public int type4Damage1;
	public int type4Score;
	public int type4Damage2;
	public int type4Drop;
	public int type4Damage3;
	public int type4Palette;
	public int type4Param8;
	// 类型 5 参数
	public int type5Hp;
	public int type5Param1;
	public int type5Damage1;
	public int type5Score;
	public int type5Damage2;
	public int type5Drop;
	public int type5Damage3;
	public int type5Palette;
	public int type5Param8;
	// 类型 6 参数
	public int type6Hp;
	public int type6Param1;
	public int type6Damage1;
	public int type6Score;
	public int type6Damage2;
	public int type6Drop;
	public int type6Damage3;
	public int type6Palette;
	public int type6Param8;
	// 类型 7 参数
	public int type7Hp;
	public int type7Param1;
	public int type7Damage1;
	public int type7Score;
	public int type7Damage2;
	public int type7Drop;
	public int type7Damage3;
	public int type7Palette;
	public int type7Param8;
	// 类型 13 参数
	public int type13Hp;
	public int type13Param1;
	public int type13Damage1;
	public int type13Score;
	public int type13Damage2;
	public int type13Drop;
	public int type13Damage3;
	public int type13Palette;
	public int type13Param8;

	// 状态表：每 5 个一组 {模式, 动画, 行为标志, 碰撞掩码, 参数}
	public static final int[] statesAlternate = {
		0, 14, 16, 0, -1,
		1, 1, 1, 0, -1,
		2, 8, 1, 0, -1,
		3, 0, 16, 0, -1,
		4, 19, 16, 0, -1 };
	/**
	 * Row n starts at offset n*5; here each row's mode and animation equal its index and column 2
	 * has no 0x10 bit, so every animation loops and animationDone marks the end of the first pass.
	 */
	public static final int[] statesType3 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 1, 0, -1,
		6, 6, 1, 0, -1,
		7, 7, 1, 0, -1,
		8, 8, 1, 0, -1,
		9, 9, 1, 0, -1,
		10, 10, 1, 0, -1,
		11, 11, 1, 0, -1,
		12, 12, 1, 0, -1,
		13, 13, 1, 0, -1,
		14, 14, 1, 0, -1,
		15, 15, 1, 0, -1,
		16, 16, 1, 0, -1,
		17, 17, 1, 0, -1,
		18, 18, 1, 0, -1,
		19, 19, 1, 0, -1,
		20, 20, 1, 0, -1,
		21, 21, 1, 0, -1,
		22, 22, 1, 0, -1,
		23, 23, 1, 0, -1,
		24, 24, 1, 0, -1,
		25, 25, 1, 0, -1,
		26, 26, 1, 0, -1,
		27, 27, 1, 0, -1,
		28, 28, 1, 0, -1,
		29, 29, 1, 0, -1,
		30, 30, 1, 0, -1 };
	/**
	 * Incremented by each enemy and loot init and decremented on death or pickup; mode 1 triggers
	 * compare it with waveTrigger and zero it before spawning a wave.
	 */
	public static int enemyCount = 0;		// 存活敌人计数
	public boolean pending;
	public boolean locked;
	public int score;
	public int combo;
	public int jumpCount;
	public int hitCount;
	public int dashCount;
	public int deathCount;
	public int respawnCount;
	public int killCount;
	public boolean stunned;
	public boolean grounded;
	public boolean blocking;
	public boolean falling;
	public boolean dead;
	public boolean enraged;
	public boolean retreating;
	public int attackCount;
	public int bonus;
	public int timer;
	/**
	 * Fixed-point distances that updateType13 sets each tick: 20480 is 80 pixels, 10240 is 40.
	 */
	public int keepDistX;
	public int keepDistY;
	public int maxHp;
	public static final int[] statesType4 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 1, 0, -1,
		6, 6, 1, 0, -1,
		7, 7, 1, 0, -1,
		8, 8, 1, 0, -1,
		9, 9, 1, 0, -1,
		10, 10, 1, 0, -1,
		11, 11, 1, 0, -1,
		12, 12, 1, 0, -1,
		13, 13, 1, 0, -1,
		14, 14, 1, 0, -1 };
	public int range;
	public int walkTicks;
	public boolean backingOff;
	public static boolean dashReady;
	/**
	 * Rows 10 and 11 are stored swapped, so nextState 10 gives mode 11 and animation 11 while
	 * nextState 11 gives mode 10; row 8 plays animation 3 with mode 8. Rows 6 to 10 hold their
	 * last frame.
	 */
	public static final int[] statesType5 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 1, 0, -1,
		6, 6, 16, 0, -1,
		7, 7, 16, 0, -1,
		8, 3, 16, 0, -1,
		9, 9, 16, 0, -1,
		11, 11, 16, 0, -1,
		10, 10, 1, 0, -1,
		12, 12, 1, 0, -1,
		13, 13, 1, 0, -1,
		14, 14, 1, 0, -1,
		15, 15, 1, 0, -1,
		16, 16, 1, 0, -1 };
	public boolean recovering;
	/**
	 * Static, so each initType5 call overwrites it; updateType5 reads it for the 40 percent rule.
	 */
	public static int type5MaxHp;
	public static final int[] statesType1 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 1, 0, -1,
		6, 6, 1, 0, -1 };
	/**
	 * Rows 2 to 15 hold their last frame (column 16); the other rows loop.
	 */
	public static final int[] statesType2 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 16, 0, -1,
		3, 3, 16, 0, -1,
		4, 4, 16, 0, -1,
		5, 5, 16, 0, -1,
		6, 6, 16, 0, -1,
		7, 7, 16, 0, -1,
		8, 8, 16, 0, -1,
		9, 9, 16, 0, -1,
		10, 10, 16, 0, -1,
		11, 11, 16, 0, -1,
		12, 12, 16, 0, -1,
		13, 13, 16, 0, -1,
		14, 14, 16, 0, -1,
		15, 15, 16, 0, -1,
		16, 16, 1, 0, -1,
		17, 17, 1, 0, -1,
		18, 18, 1, 0, -1,
		19, 19, 1, 0, -1 };
	public static final int[] statesType6 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 16, 0, -1,
		6, 6, 1, 0, -1,
		7, 7, 1, 0, -1,
		8, 8, 1, 0, -1,
		9, 9, 1, 0, -1,
		10, 10, 16, 0, -1,
		11, 11, 16, 0, -1,
		12, 12, 16, 0, -1,
		13, 13, 16, 0, -1,
		14, 14, 16, 0, -1,
		15, 15, 16, 0, -1,
		16, 16, 16, 0, -1 };
	public int chargeCount;
	public int cycleCount;
	public boolean retreatFlag;
	public boolean canSummon;
	public boolean summonPending;
	public static final int[] statesType7 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 1, 0, -1,
		6, 6, 1, 0, -1,
		7, 7, 1, 0, -1,
		8, 8, 1, 0, -1,
		9, 9, 1, 0, -1,
		10, 10, 1, 0, -1,
		11, 11, 1, 0, -1,
		12, 12, 1, 0, -1,
		13, 13, 1, 0, -1,
		14, 14, 1, 0, -1,
		15, 15, 1, 0, -1,
		16, 16, 1, 0, -1,
		17, 17, 1, 0, -1,
		18, 18, 1, 0, -1 };
	public boolean dodging;
	public int strikeCount;
	public int hitStreak;
	public static final int[] statesType8 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1 };
	public static int paletteSelect;
	public static int bonusScore;
	public static int bonusHealth;
	public static final int[] statesType9 = {
		0, 0, 1, 0, -1 };
	public static final int[] statesType14 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1 };
	public static final int[] statesType10 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1 };
	public static final int[] statesType11 = {
		0, 0, 1, 0, -1 };
	public static final int[] statesType12 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 1, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 1, 0, -1 };
	public static final int[] statesType13 = {
		0, 0, 1, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 16, 0, -1,
		3, 3, 1, 0, -1,
		4, 4, 1, 0, -1,
		5, 5, 1, 0, -1,
		6, 6, 16, 0, -1,
		7, 7, 16, 0, -1,
		8, 8, 1, 0, -1,
		9, 9, 1, 0, -1,
		10, 10, 1, 0, -1,
		11, 11, 1, 0, -1,
		12, 12, 1, 0, -1 };
	public int hitCounter;
	public int swingCount;
	public int turnCount;
	public boolean turning;
	public boolean hitRecoil;
	public static int itemsCollected = 0;
	public static int totalKills = 0;
	/**
	 * Rows 1, 8, 14 and 21 to 27 loop; the others hold the last frame, so animationDone stays true
	 * once those finish.
	 */
	public static final int[] heroStates = {
		0, 0, 16, 0, -1,
		1, 1, 1, 0, -1,
		2, 2, 16, 0, -1,
		3, 3, 16, 0, -1,
		4, 4, 16, 0, -1,
		5, 5, 16, 0, -1,
		6, 6, 16, 0, -1,
		7, 7, 16, 0, -1,
		8, 8, 1, 0, -1,
		9, 9, 16, 0, -1,
		10, 10, 16, 0, -1,
		11, 11, 16, 0, -1,
		12, 12, 16, 0, -1,
		13, 13, 16, 0, -1,
		14, 14, 1, 0, -1,
		15, 15, 16, 0, -1,
		16, 16, 16, 0, -1,
		17, 17, 16, 0, -1,
		18, 18, 16, 0, -1,
		19, 19, 16, 0, -1,
		20, 20, 16, 0, -1,
		21, 21, 1, 0, -1,
		22, 22, 1, 0, -1,
		23, 23, 1, 0, -1,
		24, 24, 1, 0, -1,
		25, 25, 1, 0, -1,
		26, 26, 1, 0, -1,
		27, 27, 1, 0, -1 };

	// 主角按键输入状态
	public static boolean attackPressed;
	/**
	 * Input buffers for the hero's combo: taps during an attack set them, and the end of that
	 * state picks the follow-up from them.
	 */
	public boolean attackChained;
	public boolean upPressed;
	public boolean sidePressed;
	public boolean finisher;
	public boolean jumpPressed;
	public boolean grabPressed;
	public boolean riding;
	public boolean guardPressed;
	/**
	 * Tile kind at the next x on the jump's ground line landY, checked while the hero is airborne.
	 */
	public byte tileAtLanding;
	public final int maxLives;
	public final int attackReach;
	public int targetX;
	public int targetY;
	public int landY;						// 跳跃起点/落地高度
	/**
	 * Keys captured on the first directional tap; -1 when no double tap is pending.
	 */
	public int pendingKeys;
	/**
	 * Counts jump presses made while waiting for the second tap; more than three return the hero
	 * to idle.
	 */
	public int tapCount;
	public int rideHits;
	public int nextState;					// 下一个状态
	public int extraState;
	/**
	 * Static direction bits shared by all actors, 2 up, 4 down, 8 left, 16 right; AI sets it
	 * before walking and moveAndCollide starts its direction from it.
	 */
	public static int moveDir;
	/**
	 * Static cursor for walks over the active list; separateFromOthers and updateHeroControl store
	 * the following shell here before using the current one.
	 */
	public static int nextShell;
	public static boolean dialogueDone;
	public static boolean targetFound;
	public static boolean mounted;
	/**
	 * While true, handleHeroHit applies grab damage straight to nearestEnemy without an overlap
	 * test.
	 */
	public static boolean riderAttacking;
	public static boolean lastFacing;
	public static boolean debugMode = false;
	public static boolean soundEnabled = true;
	/**
	 * Set by trigger mode 7 and cleared by mode 8; the hero idles into riding while it is true and
	 * leaves riding once it is false.
	 */
	public static boolean rideZone;
	public static Actor nearestEnemy;		// 离主角最近的敌人
	public static int comboCounter;			// 击杀计数
	public static int cameraOffsetX;		// 镜头相对主角的偏移
	public static int cameraOffsetY;
	public static boolean respawnPending;
	public static boolean inCutscene;
	public static boolean hurtFlag;
	public int capturedSlot;				// 片段播放期间保存的标志

	/**
	 * Sets per-instance defaults; a shellIndex of -1 marks the shell as free for activate.
	 */
	public Actor() {
		maxSpeed = 10;
		hitBuffer = new short[4];
		type13Hp = 0;
		type13Param1 = 1;
		type13Damage1 = 2;
		type13Score = 3;
		type13Damage2 = 4;
		type13Drop = 5;
		type13Damage3 = 6;
		type13Palette = 7;
		type13Param8 = 8;
		pending = false;
		locked = false;
		score = 0;
		combo = 0;
		jumpCount = 0;
		hitCount = 0;
		dashCount = 0;
		deathCount = 0;
		respawnCount = 0;
		killCount = 0;
		stunned = false;
		grounded = false;
		blocking = false;
		falling = false;
		dead = false;
		enraged = false;
		bonus = 0;
		timer = 0;
		range = 20;
		chargeCount = 0;
		cycleCount = 0;
		canSummon = true;
		hitStreak = 0;
		hitCounter = 0;
		swingCount = 0;
		turnCount = 0;
		tileAtLanding = -1;
		maxLives = 3;
		attackReach = 80;
		pendingKeys = -1;
		extraState = 0;
		shellIndex = -1;
		gameCanvas = new GameCanvas();
	}

	/**
	 * 初始化 Actor。
	 * @param shellIndex 在数组中的索引
	 * @param actorId    ID
	 * @return true 表示成功
	 */
	public boolean activate(int shellIndex, int actorId) {
		// A shell index of 0 or more means the actor is already live, so a second activation is
		// refused.
		if (this.shellIndex >= 0) {
			return false;
		}
		this.actorId = actorId;
		reset();
		// Runtime spawns pass a negative id and skip the scene record; their type, sprite and
		// position come from spawn instead.
		if (actorId >= 0) {
			loadFromData(GameCanvas.stageData, GameCanvas.stageOffsets[actorId]);
		}
		// Set last, after reset and loading, so the actor only counts as live once it is filled.
		this.shellIndex = shellIndex;
		return true;
	}

	/**
	 * 释放资源。
	 * @return true 表示成功
	 */
	public boolean deactivate() {
		// A release is refused for a shell that is not live, that still has a delay running, that
		// has capability flag 32, or that follows a track in the current chunk.
		if (shellIndex < 0) {
			return false;
		}
		if (delayTimer > 0) {
			return false;
		}
		// This mark is written before the refusal checks below, so it happens even when the
		// release is refused.
		if ((actionFlags & 0x400) != 0) {
			GameCanvas.actorFlags[actorId] |= 0x400;
		}
		if (hasFlag(32)) {
			return false;
		}
		if (GameCanvas.currentChunk >= 0 && trackId >= 0) {
			return false;
		}
		shellIndex = -1;
		return true;
	}

	/**
	 * 检查是否有标志。
	 * @param flag 标志值
	 * @return 如果有则为 true
	 */
	public boolean hasFlag(int flag) {
		// The top two bits are masked off and every remaining bit must be set; a flag of 0 gives
		// an empty mask and returns true.
		int mask = flag & 0x3fffffff;
		if ((flags & mask) == mask) {
			return true;
		}
		return false;
	}

	/**
	 * 在偏移位置生成。
	 */
	public Actor spawnOffset(int type, int anim, boolean mirrored, int offX, int offY, int layer) {
		// offX is added to the fixed-point posX, so it must be in the same 1/256-pixel units;
		// mirrored flips its sign and the new actor's facing.
		return spawn(type, anim, posX + (mirrored ? -offX : offX), posY + offY, mirrored, layer);
	}

	/**
	 * 使用所有参数生成新 Actor。返回新生成的 Actor 对象。
	 */
	public static Actor spawn(int type, int anim, int x, int y, boolean flipX, int layer) {
		// Takes a shell with no scene record; the fields set below replace what reset cleared
		// before start runs the type's setup.
		Actor actor = GameCanvas.activateActor(-1, true);
		actor.posX = x;
		actor.posY = y;
		if (anim != -1) {
			actor.spawnAnimation = anim;
		}
		actor.type = type;
		actor.sprite = GameCanvas.spriteFrames[type];
		actor.flipX = flipX;
		actor.animSpeed = 21;
		// setAction runs before start so the first frame and its motion are loaded; start then
		// picks the state table and queues the first state.
		if (anim != -1) {
			actor.setAction(anim);
		}
		actor.start();
		return actor;
	}

	/**
	 * 清除资源并隐藏。
	 */
	public void dispose(boolean hide) {
		// Frees the shell; with hide, bit 0x400 of the actor's scene flags is also set.
		GameCanvas.deactivateActor(shellIndex);
		if (hide) {
			GameCanvas.actorFlags[actorId] |= 0x400;
		}
	}

	/**
	 * 重置变量，释放资源。
	 */
	public boolean reset() {
		// Clears motion, flags and table references; position, type and mode are left for the
		// caller to overwrite.
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		animSpeed = -1;
		palette = 0;
		delayTimer = 0;
		flags = 0;
		actionFlags = 0;
		collisionMask = 0;
		blinkTimer = 50;
		stateTable = null;
		stateTemplate = null;
		params = null;
		sprite = null;
		return true;
	}

	/**
	 * 获取角色碰撞数据。
	 * @param type 类型 0=身体碰撞, 1=攻击碰撞, 2=场景边界
	 * @param out  输出边界数组
	 * @return 边界值
	 */
	public short[] getBounds(int type, short[] out) {
		// Each frame has 8 shorts in sprite.attributes, the body box at 0 to 3 and the attack box
		// at 4 to 7, so frame 5 starts at 40.
		int offset = frameIndex << 3;
		try {
			if (type != 2) {
				System.arraycopy(sprite.attributes, offset + (type == 0 ? 0 : 4), out, 0, 4);
				// Mirroring negates and swaps the x edges so left stays below right: {-5, -30, 12,
				// 0} becomes {-12, -30, 5, 0}.
				if (flipX) {
					short temp = out[0];
					out[0] = (short) -out[2];
					out[2] = (short) -temp;
				}
				if (flipY) {
					short temp = out[1];
					out[1] = (short) -out[3];
					out[3] = (short) -temp;
				}
				// The box is relative to the actor, so it is moved by the pixel position (fixed
				// point shifted right by 8).
				GameCanvas.moveRect(out, posX >> 8, posY >> 8);
			} else {
				// Type 2 reads the actor's fixed scene rectangle, four shorts per actor id, which
				// does not follow the animation or the position.
				System.arraycopy(GameCanvas.actorBounds, actorId << 2, out, 0, 4);
			}
		} catch (Exception e) {
		}
		// Any exception is swallowed, leaving out unchanged or partly copied.
		return out;
	}

	public short getPadding(int index) {
		return 0;
	}

	/**
	 * 立即设置动画。
	 * @param action 动画索引
	 */
	public void setAction(int action) {
		setAnimation(action, true);
	}

	/**
	 * 带强制选项设置动画。
	 * @param animation 动画索引
	 * @param force     是否强制重置计时器
	 */
	public void setAnimation(int animation, boolean force) {
		if (animation == -1) {
			System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
		}
		// Without force, requesting the animation already playing keeps its frame and timer.
		if (animation == this.animation && !force) {
			return;
		}
		// Restarts at step 0, then loads that frame's index and duration and the animation's
		// motion record, which overwrites velocity and acceleration.
		animationDone = false;
		this.animation = animation;
		frameStep = 0;
		frameTimer = 0;
		loadFrame();
		loadFrameMotion();
	}

	/**
	 * 加载当前动画的运动数据。
	 */
	public void loadFrameMotion() {
		// sprite.flags maps the animation to a motion record; sprite.frames holds four values per
		// record: x speed, y speed, x acceleration, y acceleration, so record 3 starts at index
		// 12.
		byte motion = sprite.flags[animation];
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = sprite.frames[motion << 2];
		// Facing left negates the horizontal speed and, below, the horizontal acceleration.
		if (flipX) {
			velX = -velX;
		}
		velY = sprite.frames[(motion << 2) + 1];
		if (movingUp) {
			if (this == hero && animation == 8) {
				velY = -velY;
			} else if (this != hero) {
				velY = -velY;
			}
		}
		accelX = sprite.frames[(motion << 2) + 2];
		accelY = sprite.frames[(motion << 2) + 3];
		if (accelY != 0) {
			accelY = accelY;
		}
		if (flipX) {
			accelX = -accelX;
		}
	}

	/**
	 * 推进动画帧。
	 * @return 当前帧索引
	 */
	public int advanceFrame() {
		// A negative frameTimer is not counted up.
		if (frameTimer >= 0) {
			frameTimer++;
		}
		// Example: with duration 3 the timer goes 1, 2, 3 over three calls and the third call
		// moves to the next step.
		if (frameTimer < frameDuration) {
			return frameIndex;
		}
		frameStep++;
		// sprite.kinds holds the step count; past the last step the animation wraps to 0 unless
		// bit 0x10 holds it on the last step, and either way animationDone is set.
		if (frameStep >= sprite.kinds[animation]) {
			if ((actionFlags & 0x10) == 0) {
				frameStep = 0;
			} else {
				frameStep--;
			}
			animationDone = true;
		}
		frameTimer = 0;
		loadFrame();
		return frameIndex;
	}

	/**
	 * 加载当前帧及其持续时间。
	 */
	private void loadFrame() {
		// blockData stores (frame, duration) byte pairs per step; frames are unsigned, so a stored
		// -56 becomes 200.
		frameIndex = sprite.blockData[animation][frameStep << 1];
		if (frameIndex < 0) {
			frameIndex += 256;
		}
		frameDuration = sprite.blockData[animation][(frameStep << 1) + 1];
	}

	public void clearFlag(int flag) {
		// Uses the same 0x3fffffff mask as hasFlag, so the top two bits of flags are never cleared
		// here.
		flags &= ~(flag & 0x3fffffff);
	}

	public void paint(Graphics graphics) {
		try {
			// An actor with action flag 0x4000 frees its shell once its animation completes,
			// instead of drawing.
			if (animationDone && (actionFlags & 0x4000) != 0) {
				GameCanvas.deactivateActor(shellIndex);
				return;
			}
			// Loot picks one of two images by the shared paletteSelect, which the most recent
			// enemy init set.
			if (type == 8) {
				palette = paletteSelect;
				if (palette == 0) {
					GameCanvas.spriteFrames[8].image = GameCanvas.tileImages[8];
				} else {
					GameCanvas.spriteFrames[8].image = GameCanvas.tileImages[15];
				}
			}
			if (type != 16 || type != 17) {
				// While blinkTimer is below 36 the hero is skipped on every third tick to flicker.
				if (this == hero && blinkTimer < 36 && blinkTimer % 3 == 0) {
					// 闪烁：本帧不绘制
				} else {
					// Screen position is the pixel position minus the camera, raised by a fixed 60
					// pixels.
					sprite.drawSprite(palette, frameIndex, (posX >> 8) - GameCanvas.camX, (posY >> 8) - GameCanvas.camY - 60, flipX, flipY);
				}
				// Restores a clip of the full 240 by 320 area after drawing.
				graphics.setClip(0, 0, 240, 320);
				// Frames advance here, once per paint call, so animation speed follows the paint
				// rate.
				advanceFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 沿路径移动。
	 */
	public void followPath() {
		// Each track record is 8 bytes: byte 0 the chunk step, byte 1 the action, bytes 3-4 x and
		// 5-6 y in pixels, bit 0 of byte 7 the facing.
		byte[] track = GameCanvas.chunkActorData[GameCanvas.currentChunk][trackId];
		int count = track.length / 8;
		int pos;
		// Moves pathIndex back or forward until the record's step equals chunkStep, chunkStep lies
		// strictly between this record and the next, or chunkStep is past the last record.
		while (true) {
			pos = pathIndex * 8;
			byte currentFlag = track[pos + 7];
			if (GameCanvas.chunkStep == (track[pos + 0] & 0xff)) {
				// The action is only set on ticks divisible by 3, matching the three chunk ticks
				// per step used below.
				if (GameCanvas.chunkTick % 3 == 0) {
					int action = track[pos + 1] & 0xff;
					flipX = (currentFlag & 1) == 1;
					setAction(action);
				}
				break;
			}
			if (GameCanvas.chunkStep > (track[track.length - 8 + 0] & 0xff)
					|| GameCanvas.chunkStep > (track[pos + 0] & 0xff) && GameCanvas.chunkStep < (track[pos + 0 + 8] & 0xff)) {
				break;
			}
			if (GameCanvas.chunkStep < (track[pos + 0] & 0xff)) {
				pathIndex--;
				if (pathIndex < 0) {
					pathIndex = 0;
					return;
				}
				continue;
			}
			if (GameCanvas.chunkStep >= (track[pos + 0 + 8] & 0xff)) {
				pathIndex++;
			}
		}
		// Interpolates with 3 ticks per step: records at step 2 (x 100) and step 4 (x 160) give
		// span 6; at chunkTick 9 elapsed is 3 and x is 100 + 60*3/6 = 130. Addition binds tighter
		// than the shift, so 130 << 8 is stored.
		if (pathIndex < count - 1) {
			short x0 = GameCanvas.combineShort(track[pos + 3], track[pos + 3 + 1]);
			short y0 = GameCanvas.combineShort(track[pos + 5], track[pos + 5 + 1]);
			short x1 = GameCanvas.combineShort(track[pos + 3 + 8], track[pos + 3 + 8 + 1]);
			short y1 = GameCanvas.combineShort(track[pos + 5 + 8], track[pos + 5 + 8 + 1]);
			int span = ((track[pos + 0 + 8] & 0xff) - (track[pos + 0] & 0xff)) * 3;
			int elapsed = GameCanvas.chunkTick - (track[pos + 0] & 0xff) * 3;
			posX = x0 + (x1 - x0) * elapsed / span << 8;
			posY = y0 + (y1 - y0) * elapsed / span << 8;
		}
		// Moves by any remaining velocity and publishes attack flags as a normal update would.
		moveAndCollide();
	}

	/**
	 * 检测不同类型角色之间的碰撞和阻挡。
	 */
	public void separateFromOthers() {
		// Walks the active list from activeHead, reading the next shell before touching the
		// current actor.
		int shell = GameCanvas.activeHead;
		boundsWork = getBounds(0, boundsWork);
		for (; shell >= 0; shell = nextShell) {
			nextShell = GameCanvas.shellNext[shell];
			Actor other = GameCanvas.actorShells[shell];
			// Actors of the same type never block each other.
			if (other.type != type) {
				boundsTarget = other.getBounds(0, boundsTarget);
				// Overlap means the x ranges cross and the bottom edges are within 5 pixels, a
				// depth band on the floor plane.
				if (boundsTarget[0] < boundsWork[2] && boundsTarget[3] - 5 < boundsWork[3] && boundsTarget[2] > boundsWork[0]
						&& boundsTarget[3] > boundsWork[3] - 5) {
					// 双方都没有水平移动时撤销垂直移动，否则撤销水平移动
					if (other.velX == 0 && velX == 0) {
						other.posY -= other.velY;
						posY -= velY;
						other.velY = 0;
						velY = 0;
					} else {
						other.posX -= other.velX;
						posX -= velX;
						other.velX = 0;
						velX = 0;
					}
				}
			}
		}
	}

	/**
	 * 本角色的攻击框与主角身体碰撞时，让主角受击。
	 */
	public void collideWithHero() {
		// Uses this actor's attack box (type 1) against the hero's body box.
		boundsWork = getBounds(1, boundsWork);
		if (hero.overlapsHero(boundsWork)) {
			// On the ground the hit also needs the two pixel y values within 10; e.g. 150 and 158
			// hit. In jump modes 2 and 4 the test uses the hero's landY, and a hit snaps the hero
			// down to it and sets heroJumpHit.
			if (hero.mode != 4 && hero.mode != 2) {
				if (Math.abs((posY >> 8) - (hero.posY >> 8)) <= 10) {
					hero.applyHeroEffects();
				}
			} else if (Math.abs((posY >> 8) - (hero.landY >> 8)) <= 10) {
				hero.posY = hero.landY;
				heroJumpHit = true;
				hero.applyHeroEffects();
			}
		}
	}

	/**
	 * 处理主角攻击对本角色的命中。
	 */
	public void handleHeroHit() {
		// Uses the hero's attack box against this actor's body box.
		boundsWork = hero.getBounds(1, boundsWork);
		// While riding, a grab hits nearestEnemy directly with no overlap test; heroGrab is
		// cleared so one grab costs hp once, each enemy type skips the hit during its listed
		// animations, and the type check keeps the mount helper out.
		if (riderAttacking) {
			if (type != hero.type && heroGrab) {
				heroGrab = false;
				if (nearestEnemy.type == 7) {
					if (nearestEnemy.animation != 16 && nearestEnemy.animation != 17 && nearestEnemy.animation != 16
							&& nearestEnemy.animation != 18 && nearestEnemy.animation != 15) {
						nearestEnemy.type7Hp -= heroHitDamage;
						nearestEnemy.nextState = 16;
						nearestEnemy.applyNextState();
					}
				} else if (nearestEnemy.type == 4) {
					if (nearestEnemy.animation != 3 && nearestEnemy.animation != 2 && nearestEnemy.animation != 5
							&& nearestEnemy.animation != 8 && nearestEnemy.animation != 12) {
						nearestEnemy.type4Hp -= heroHitDamage;
						nearestEnemy.nextState = 3;
						nearestEnemy.applyNextState();
					}
				} else if (nearestEnemy.type == 3) {
					nearestEnemy.type3Hp -= heroHitDamage;
					if (nearestEnemy.animation != 15 && nearestEnemy.animation != 14 && nearestEnemy.animation != 18
							&& nearestEnemy.animation != 23 && nearestEnemy.animation != 24) {
						if (nearestEnemy.enraged) {
							nearestEnemy.nextState = 15;
						} else {
							nearestEnemy.nextState = 14;
						}
						nearestEnemy.applyNextState();
					}
				} else if (nearestEnemy.type == 5) {
					if (nearestEnemy.animation != 12 && nearestEnemy.animation != 9 && nearestEnemy.animation != 15) {
						nearestEnemy.type5Hp -= heroHitDamage;
						nearestEnemy.nextState = 12;
						nearestEnemy.applyNextState();
					}
				} else if (nearestEnemy.type == 6 && nearestEnemy.animation != 11 && nearestEnemy.animation != 12
						&& nearestEnemy.animation != 10 && nearestEnemy.animation != 9 && nearestEnemy.animation != 5) {
					nearestEnemy.type6Hp -= heroHitDamage;
					nearestEnemy.nextState = 11;
					nearestEnemy.applyNextState();
				}
			}
		} else if (overlapsHero(boundsWork)) {
			if (hero.mode != 4 && hero.mode != 2) {
				if (Math.abs((posY >> 8) - (hero.posY >> 8)) <= 10) {
					applyHeroEffects();
				}
			} else if (Math.abs((posY >> 8) - (hero.landY >> 8)) <= 10) {
				applyHeroEffects();
			}
		}
	}

	/**
	 * 设置攻击标志，然后按速度移动并检测地形碰撞。
	 */
	public void moveAndCollide() {
		// Non-hero actors publish their attack kind and damage by type and mode; the flags are
		// only set here and stay up until hero states clear them.
		if (this != hero) {
			if (type == 3) {
				if (mode != 5 && mode != 7) {
					if (mode != 10 && mode != 11) {
						if (mode == 13) {
							hitHeavy = true;
							enemyDamage = type3Damage3;
						}
					} else {
						hitMedium = true;
						enemyDamage = type3Damage2;
					}
				} else {
					hitLight = true;
					enemyDamage = type3Damage1;
				}
			} else if (type == 5) {
				if (mode == 3) {
					hitLight = true;
					enemyDamage = type5Damage1;
				} else if (mode == 5) {
					hitHeavy = true;
					enemyDamage = type5Damage3;
				}
			} else if (type == 4) {
				if (mode == 0) {
					hitLight = true;
					enemyDamage = type4Damage1;
				}
			} else if (type == 2) {
				if (mode == 16 || mode == 1 || mode == 0) {
					hitHeavy = true;
					enemyDamage = 20;
				}
			} else if (type == 6) {
				if (mode != 3 && mode != 5) {
					hitMedium = true;
					enemyDamage = type6Damage2;
				} else {
					hitLight = true;
					enemyDamage = type6Damage1;
				}
			} else if (type == 7) {
				if (mode == 3) {
					hitLight = true;
					enemyDamage = type7Damage1;
				} else if (mode == 4) {
					hitHeavy = true;
					enemyDamage = type7Damage3;
				} else {
					hitMedium = true;
					enemyDamage = type7Damage3;
				}
			} else if (type == 13) {
				if (mode == 2) {
					hitLight = true;
					enemyDamage = type13Damage1;
				} else if (mode == 3) {
					hitHeavy = true;
					enemyDamage = type13Damage2;
				} else if (mode == 4) {
					hitHeavy = true;
					enemyDamage = type13Damage3;
				} else {
					hitHeavy = true;
					enemyDamage = type13Param8;
				}
			}
			// Both directions are tested each tick: this attack box against the hero's body, then
			// the hero's attack box against this body.
			collideWithHero();
			handleHeroHit();
		} else if (mode == 11) {
			heroSpecial = true;
			heroHitDamage = heroSpecialDamage;
		} else if (mode == 15) {
			heroThrow = true;
			heroHitDamage = heroSpecialDamage;
		} else if (mode == 23) {
			heroGrab = true;
			heroHitDamage = grabDamage;
		} else if (mode == 0) {
			heroPunch = true;
			heroHitDamage = heroDamage;
		} else if (mode == 6) {
			heroKick = true;
			heroHitDamage = heroDamage;
		} else if (mode == 7) {
			heroCombo = true;
			heroHitDamage = heroDamage;
		} else if (mode == 16) {
			heroCombo = true;
			heroHitDamage = heroDamage;
		} else {
			heroStrike = true;
			heroHitDamage = heroDamage;
		}

		// Vertical speed is capped at 7680, which is 30 pixels per tick.
		if (this.velY > 7680) {
			this.velY = 7680;
		}
		int stepX = this.velX;
		int stepY = this.velY;
		collisionState = collisionMask;
		// dir starts from the shared moveDir; a horizontal step replaces it with 8 or 16, and the
		// vertical sign adds 2 or 4. Example: velX -512 and velY 256 give 8|4 = 12.
		int dir = moveDir;
		int nextX = posX + stepX;
		int nextY = posY + stepY;
		// With both speeds zero nothing moves and acceleration is not added this tick.
		if (stepX == 0 && stepY == 0) {
			return;
		}
		// 方向位：2=上 4=下 8=左 16=右
		if (stepX <= 0) {
			if (stepX != 0) {
				dir = 8;
			}
			if (stepY > 0) {
				dir |= 4;
			} else if (stepY < 0) {
				dir |= 2;
			}
		} else if (stepX > 0) {
			dir = 16;
			if (stepY > 0) {
				dir |= 4;
			} else if (stepY < 0) {
				dir |= 2;
			}
		}
		byte tile = -1;
		if ((dir & 2) != 0) {
			tile = GameCanvas.tileKindAt(nextX, nextY);
			// Tile kinds 4 to 10 block. A blocked axis is zeroed for this step only and bit 0x40
			// recorded; the velocity itself is kept.
			if (tile > 3 && tile < 11) {
				if (this == hero) {
					// A jumping hero (modes 2 and 4) ignores vertical blocking so it can pass over
					// blocked rows.
					if (mode != 2 && mode != 4) {
						stepY = 0;
						collisionState |= 0x40;
					}
				} else {
					stepY = 0;
					collisionState |= 0x40;
				}
			}
		} else if ((dir & 4) != 0) {
			tile = GameCanvas.tileKindAt(nextX, nextY);
			if (tile > 3 && tile < 11) {
				if (this == hero) {
					if (mode != 2 && mode != 4) {
						stepY = 0;
						collisionState |= 0x40;
					}
				} else {
					stepY = 0;
					collisionState |= 0x40;
				}
			}
			// 下落回到起跳高度时落地
			if (mode == 4 && this == hero && nextY >> 8 >= landY >> 8) {
				posY = landY;
				stepY = 0;
				hero.nextState = 5;
				hero.applyNextState();
			}
		}
		if ((dir & 8) != 0) {
			tile = GameCanvas.tileKindAt(nextX, nextY);
			if (tile > 3 && tile < 11) {
				stepX = 0;
				collisionState |= 0x40;
				// A blocked hero in mode 3 ends that animation early.
				if (mode == 3 && this == hero) {
					animationDone = true;
				}
			}
			// The left limit is the lagging camera edge camLagX.
			if (nextX < GameCanvas.camLagX) {
				stepX = 0;
				collisionState |= 0x40;
			}
		} else if ((dir & 0x10) != 0) {
			tile = GameCanvas.tileKindAt(nextX, nextY);
			if (tile > 3 && tile < 11) {
				stepX = 0;
				collisionState |= 0x40;
				if (mode == 3 && this == hero) {
					animationDone = true;
				}
			}
			// camSnapLimit is in pixels and shifted by 8 here; 0 means no right limit.
			if (GameCanvas.camSnapLimit != 0 && nextX >= GameCanvas.camSnapLimit << 8) {
				stepX = 0;
				collisionState |= 0x40;
			}
		}
		// 跳跃中按起跳高度检测水平阻挡
		if (this == hero && (mode == 2 || mode == 4)) {
			if ((dir & 8) != 0) {
				tileAtLanding = GameCanvas.tileKindAt(nextX, landY);
				if (tileAtLanding > 3 && tileAtLanding < 11) {
					stepX = 0;
					collisionState |= 0x40;
				} else {
					stepX = this.velX;
				}
				if (nextX < GameCanvas.camLagX) {
					stepX = 0;
					collisionState |= 0x40;
				}
			} else if ((dir & 0x10) != 0) {
				tileAtLanding = GameCanvas.tileKindAt(nextX, landY);
				if (tileAtLanding > 3 && tileAtLanding < 11) {
					stepX = 0;
					collisionState |= 0x40;
				} else {
					stepX = this.velX;
				}
				if (GameCanvas.camSnapLimit != 0 && nextX >= GameCanvas.camSnapLimit << 8) {
					stepX = 0;
					collisionState |= 0x40;
				}
			}
		}
		// Velocity gains acceleration after the move, so it takes effect on the next tick.
		posY += stepY;
		posX += stepX;
		this.velX += accelX;
		this.velY += accelY;
	}

	/**
	 * 每帧更新。
	 */
	public void update() {
		// Bit 0x4000 in flags suspends updates; with it set, flags of exactly 0x4002 or 0x4003
		// dispose the actor, 0x4003 also marking its scene flag.
		if ((flags & 0x4000) == 0) {
			modeTimer++;
			blinkTimer++;
			updateByType();
		} else if (flags == 16386) {
			dispose(false);
		} else if (flags == 16387) {
			dispose(true);
		}
	}

	public void start() {
		// Order matters: applyType picks the table and sets the flag 8 request before the type's
		// init fills nextState.
		applyType();
		initByType();
	}

	/**
	 * prevMode keeps the mode being left; modeTimer restarts so per-state waits count from the
	 * change.
	 */
	private void setMode(int mode) {
		prevMode = this.mode;
		this.mode = mode;
		modeTimer = 0;
	}

	public static void noOp() {
	}

	/**
	 * 应用基本类型设置：图像、状态表。
	 */
	private void applyType() {
		// Types 16 and up keep the sprite's own image.
		if (type < 16) {
			sprite.image = GameCanvas.tileImages[type];
		}
		target = null;
		selectStateTable(type);
		// Flag 8 makes the first update apply nextState, turning the mode -1 set by init into a
		// real state.
		flags |= 8;
	}

	/**
	 * 按类型初始化。
	 */
	private void initByType() {
		// Types 15 and 16 have no init; type 17 triggers only set up through activateSpecial.
		switch (type) {
		case 0:
			initPlayer();
			break;
		case 1:
			setStartState();
			break;
		case 2:
			setInitialState();
			break;
		case 3:
			setupCombatant();
			break;
		case 4:
			initType4();
			break;
		case 5:
			initType5();
			break;
		case 6:
			initType6();
			break;
		case 7:
			initType7();
			break;
		case 8:
			initType8();
			break;
		case 9:
			initType9();
			break;
		case 10:
			initType10();
			break;
		case 11:
			initType11();
			break;
		case 12:
			initType12();
			break;
		case 13:
			initType13();
			break;
		case 14:
			initType14();
			break;
		case 17:
			activateSpecial();
			break;
		default:
			break;
		}
	}

	/**
	 * 核心更新方法。
	 */
	private void updateByType() {
		// 对话框打开时停止更新所有角色
		if (GameCanvas.dialogOpen) {
			return;
		}
		switch (type) {
		case 0:
			updateHeroControl();
			break;
		case 1:
			updateIdle();
			break;
		case 2:
			updateProp();
			break;
		case 3:
			updateEnemyAI();
			break;
		case 4:
			updateType4();
			break;
		case 5:
			updateType5();
			break;
		case 6:
			updateType6();
			break;
		case 7:
			updateType7();
			break;
		case 8:
			updateType8();
			break;
		case 9:
			updateType9();
			break;
		case 10:
			updateType10();
			break;
		case 11:
			updateType11();
			break;
		case 12:
			updateType12();
			break;
		case 13:
			updateType13();
			break;
		case 14:
			updateType14();
			break;
		case 16:
			// A type 16 actor answers a capture request: it becomes the player actor, the camera
			// follows its id, its chunk restarts at step -1, and bossFight stops the AI of types 1
			// to 8 and 13.
			if (captureRequested) {
				// The previous player actor's track is dropped so deactivate can release it.
				if (GameCanvas.playerActor != null && GameCanvas.playerActor != this) {
					GameCanvas.playerActor.trackId = -1;
				}
				GameCanvas.currentChunk = GameCanvas.findChunkOfActor(actorId);
				GameCanvas.cameraActorShell = actorId;
				GameCanvas.playerActor = this;
				GameCanvas.chunkStep = -1;
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.bossFight = true;
				captureRequested = false;
			}
			break;
		case 17:
			updateTrigger();
			break;
		default:
			break;
		}
	}

	/**
	 * 从场景数据加载。
	 * @param data 地图数据
	 * @param pos  偏移位置
	 */
	public void loadFromData(byte[] data, int pos) {
		// The two bytes at pos are skipped; then come type, animation, 4 attribute bytes (bit 0
		// flipX, bit 1 flipY), speed, and a byte count halved into a count of shorts.
		pos += 2;
		type = data[pos++];
		sprite = GameCanvas.spriteFrames[type];
		animation = data[pos++];
		int attributes = GameCanvas.readUnsignedAt(data, pos, 4, true);
		pos += 4;
		flipX = (attributes & 1) != 0;
		flipY = (attributes & 2) != 0;
		animSpeed = data[pos++];
		int count = data[pos++] >> 1;
		params = new short[count];
		// Coordinates are stored in pixels and shifted into 1/256 fixed point; origin keeps the
		// spawn point.
		posX = GameCanvas.readUnsignedAt(data, pos, 2, true) << 8;
		originX = posX;
		pos += 2;
		posY = GameCanvas.readUnsignedAt(data, pos, 2, true) << 8;
		originY = posY;
		pos += 2;
		// Eight bytes after the coordinates are skipped before the parameter shorts.
		pos += 8;
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				params[i] = (short) GameCanvas.readUnsignedAt(data, pos, 2, true);
				pos += 2;
			}
		}
		// Forces the scene animation to start from step 0 with its motion.
		setAnimation(animation, true);
	}

	/**
	 * 把五位数拆成刷怪参数(每位一个)。
	 */
	private void splitScore(int value) {
		// Splits decimal digits from the top: 12345 gives trigger 1, size 2, type 3, anim 4, max
		// 5. The value comes from a short, so the first digit is at most 3, and values read back
		// negative give negative digits.
		waveTrigger = value / 10000;
		waveSize = (value - waveTrigger * 10000) / 1000;
		waveType = (value - waveTrigger * 10000 - waveSize * 1000) / 100;
		waveAnim = (value - waveTrigger * 10000 - waveSize * 1000 - waveType * 100) / 10;
		waveMax = value - waveTrigger * 10000 - waveSize * 1000 - waveType * 100 - waveAnim * 10;
	}

	private void activateSpecial() {
		// Only animation 1 sets up: the left edge of the scene rectangle becomes the right scroll
		// limit and params[2] gives the wave digits.
		switch (animation) {
		case 1: {
			getBounds(2, boundsTarget);
			GameCanvas.camSnapLimit = boundsTarget[0];
			splitScore(params[2]);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 类型 17 触发器。
	 */
	private void updateTrigger() {
		// A trigger's behaviour is chosen by its animation number.
		mode = animation;
		switch (mode) {
		case 1: {
			// 刷敌区域：达到击杀数后开放
			hero.getBounds(0, boundsWork);
			if (comboCounter >= params[1] && overlapsHero(boundsWork)) {
				// Marks the trigger done, sets the right limit to 3840 pixels and resets the kill
				// and wave counters.
				GameCanvas.actorFlags[actorId] |= 0x20;
				GameCanvas.camSnapLimit = 3840;
				comboCounter = 0;
				waveCount = 0;
				break;
			}
			// A wave is released when the live count equals waveTrigger: digits 0, 3, 3, 0, 2
			// spawn three type 3 actors each time the count reaches 0, at most twice.
			if (enemyCount == waveTrigger && waveCount < waveMax) {
				// The count is zeroed before spawning; each spawned enemy's init counts itself
				// back in.
				enemyCount = 0;
				for (int i = 0; i < waveSize; i++) {
					spawn(waveType, waveAnim, posX, posY, flipX, 0);
				}
				waveCount++;
			}
			break;
		}
		case 3: {
			// 显示对话
			hero.getBounds(0, boundsWork);
			// Fires only in game state 10; it sets the dialog string and length from params 3 and
			// 4, and an open dialog pauses all actor updates.
			if (!overlapsHero(boundsWork) || GameCanvas.gameState != 10) {
				break;
			}
			GameCanvas.dialogStringId = params[3];
			GameCanvas.dialogLength = params[4];
			GameCanvas.dialogOpen = true;
			GameCanvas.actorFlags[actorId] |= 0x400;
			GameCanvas.actorFlags[actorId] |= 0x20;
			break;
		}
		case 5:
			// Bit 0x400 in the scene flags makes this fire once; the request is picked up by a
			// type 16 actor.
			if ((GameCanvas.actorFlags[actorId] & 0x400) == 0) {
				hero.getBounds(0, boundsWork);
				if (overlapsHero(boundsWork)) {
					GameCanvas.pendingActor = params[0];
					GameCanvas.actorFlags[actorId] |= 0x400;
					captureRequested = true;
				}
			}
			break;
		case 6: {
			hero.getBounds(0, boundsWork);
			// Needs both the overlap and the kill count from params[1].
			if (overlapsHero(boundsWork) && comboCounter >= params[1]) {
				GameCanvas.computeFadeRadius();
			}
			break;
		}
		case 7: {
			hero.getBounds(0, boundsWork);
			// Modes 7 and 8 test the trigger's fixed scene rectangle instead of its sprite box; 7
			// opens the riding zone, 8 closes it once params[1] kills are reached, and a params[1]
			// of 0 never closes it.
			if (overlapsHeroAttack(boundsWork)) {
				rideZone = true;
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
			}
			break;
		}
		case 8: {
			hero.getBounds(0, boundsWork);
			if (overlapsHeroAttack(boundsWork) && params[1] != 0 && comboCounter >= params[1]) {
				rideZone = false;
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reads nine parameter slots, so the record needs params 0 to 8; hp also becomes maxHp for the
	 * enrage test, and paletteSelect is shared by all actors.
	 */
	private void setupCombatant() {
		mode = -1;
		subState = 0;
		nextState = 8;
		originX = posX;
		originY = posY;
		type3Hp = params[0];
		type3Score = params[3];
		type3Param1 = params[1];
		type3Drop = params[5];
		type3Palette = params[7];
		type3Damage1 = params[2];
		type3Damage2 = params[4];
		type3Damage3 = params[6];
		type3Param8 = params[8];
		maxHp = type3Hp;
		paletteSelect = type3Palette;
		enemyCount++;
	}

	/**
	 * 类型 3 敌人 AI。
	 */
	private void updateEnemyAI() {
		// Distances stay fixed point; the tests below shift them to pixels.
		int distX = Math.abs(hero.posX - posX);
		int distY = Math.abs(hero.posY - posY);
		int roll = GameCanvas.randomRange(0, 10);
		// A boss fight freezes this AI entirely, movement included.
		if (GameCanvas.bossFight) {
			return;
		}
		// Faces the hero except during death and the attack modes 5, 7, 10 and 11.
		if (mode != 18 && mode != 10 && mode != 11 && mode != 5 && mode != 7) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
		}
		// While the hero is dead, the enemy returns to its neutral state every tick, 9 when
		// enraged, 8 otherwise.
		if (heroHealth <= 0 && type3Hp >= 0) {
			if (enraged) {
				nextState = 9;
			} else {
				nextState = 8;
			}
			applyNextState();
		}
		switch (mode) {
		case 0:
			// After an attack the walk ends within 40 pixels of 100 apart (60 to 140 pixels) or
			// after more than 24 ticks; a normal walk ends within 40 pixels or on the same
			// timeout.
			if (retreating) {
				if (Math.abs((distX - 25600) >> 8) > 40 && modeTimer <= 24) {
					break;
				}
				modeTimer = 0;
				retreating = false;
				nextState = 8;
				applyNextState();
				break;
			}
			if (Math.abs(distX >> 8) > 40 && modeTimer <= 24) {
				break;
			}
			modeTimer = 0;
			nextState = 8;
			applyNextState();
			break;
		case 1:
			// Vertical walks end within 5 pixels of the hero's row, or with dodging within 5
			// pixels of 40 apart, or after more than 24 ticks.
			if (dodging) {
				if (Math.abs((distY - 10240) >> 8) > 5 && modeTimer <= 24) {
					break;
				}
				modeTimer = 0;
				retreating = false;
				nextState = 8;
				applyNextState();
				break;
			}
			if (Math.abs(distY >> 8) > 5 && modeTimer <= 24) {
				break;
			}
			modeTimer = 0;
			nextState = 8;
			applyNextState();
			break;
		// Modes 2 and 3 are the enraged counterparts of 0 and 1 and return to 9.
		case 2:
			if (retreating) {
				if (Math.abs((distX - 25600) >> 8) > 40 && modeTimer <= 24) {
					break;
				}
				modeTimer = 0;
				retreating = false;
				nextState = 9;
				applyNextState();
				break;
			}
			if (Math.abs(distX >> 8) > 40 && modeTimer <= 24) {
				break;
			}
			modeTimer = 0;
			nextState = 9;
			applyNextState();
			break;
		case 3:
			if (dodging) {
				if (Math.abs((distY - 10240) >> 8) > 5 && modeTimer <= 24) {
					break;
				}
				modeTimer = 0;
				retreating = false;
				nextState = 9;
				applyNextState();
				break;
			}
			if (Math.abs(distY >> 8) > 5 && modeTimer <= 24) {
				break;
			}
			modeTimer = 0;
			nextState = 9;
			applyNextState();
			break;
		case 4:
			// Each finished attack adds to attackCount, sets retreating and walks away; modes 5
			// and 10 pick a horizontal or vertical walk by roll.
			if (animationDone) {
				attackCount++;
				retreating = true;
				nextState = 5;
				applyNextState();
			}
			break;
		case 5:
		case 10:
			if (animationDone) {
				attackCount++;
				retreating = true;
				if (roll > 5) {
					nextState = 0;
				} else {
					nextState = 1;
				}
				applyNextState();
			}
			break;
		case 6:
			if (animationDone) {
				attackCount++;
				retreating = true;
				nextState = 7;
				applyNextState();
			}
			break;
		case 7:
		case 11:
		case 13:
			if (animationDone) {
				attackCount++;
				retreating = true;
				if (roll > 5) {
					nextState = 2;
				} else {
					nextState = 3;
				}
				applyNextState();
			}
			break;
		case 8:
			// 血量过半后进入狂暴
			if (type3Hp * 2 <= maxHp) {
				enraged = true;
				nextState = 12;
				applyNextState();
			}
			// A decision every 9 ticks: on a high roll it walks toward the hero if 40 or more
			// pixels away horizontally, otherwise it walks vertically when 5 or more pixels off
			// the hero's row.
			if (modeTimer > 8) {
				modeTimer = 0;
				if (roll >= 5) {
					if ((hero.posX - posX) >> 8 <= -40) {
						movingUp = false;
						moveDir = 8;
						nextState = 0;
						applyNextState();
					} else if ((hero.posX - posX) >> 8 >= 40) {
						movingUp = false;
						moveDir = 16;
						nextState = 0;
						applyNextState();
					}
				} else if ((hero.posY - posY) >> 8 <= -5) {
					movingUp = true;
					moveDir = 2;
					nextState = 1;
					applyNextState();
				} else if ((hero.posY - posY) >> 8 >= 5) {
					movingUp = false;
					moveDir = 4;
					nextState = 1;
					applyNextState();
				}
				// Lined up within 5 pixels and not retreating, it attacks at 40 pixels or less, or
				// after five attacks lunges (10) at 41 to 80 pixels; applyNextState runs even when
				// neither matched, re-entering whatever nextState holds.
				if (Math.abs(distY >> 8) <= 5 && !retreating) {
					if (Math.abs(distX >> 8) <= 40) {
						nextState = 4;
					} else if (attackCount >= 5 && Math.abs((distX - 7680) >> 8) <= 50) {
						attackCount = 0;
						nextState = 10;
					}
					applyNextState();
				}
			}
			break;
		case 9:
			if (type3Hp <= 0) {
				type3Hp = 0;
				nextState = 18;
				applyNextState();
			}
			if (modeTimer > 8) {
				modeTimer = 0;
				if (roll >= 5) {
					if ((hero.posX - posX) >> 8 <= -40) {
						movingUp = false;
						moveDir = 8;
						nextState = 2;
						applyNextState();
					} else if ((hero.posX - posX) >> 8 >= 40) {
						movingUp = false;
						moveDir = 16;
						nextState = 2;
						applyNextState();
					}
				} else if ((hero.posY - posY) >> 8 <= -5) {
					movingUp = true;
					moveDir = 2;
					nextState = 3;
					applyNextState();
				} else if ((hero.posY - posY) >> 8 >= 5) {
					movingUp = false;
					moveDir = 4;
					nextState = 3;
					applyNextState();
				}
				// Enraged choice by range: 40 pixels or less gives 6; after five attacks 41 to 80
				// pixels gives 11 and 81 to 150 gives 13, since the second test overrides the
				// first.
				if (Math.abs(distY >> 8) <= 5 && !retreating) {
					if (Math.abs(distX >> 8) <= 40) {
						nextState = 6;
					} else {
						if (attackCount >= 5 && Math.abs((distX - 12800) >> 8) <= 100) {
							attackCount = 0;
							nextState = 13;
						}
						if (attackCount >= 5 && Math.abs((distX - 7680) >> 8) <= 50) {
							attackCount = 0;
							nextState = 11;
						}
					}
					applyNextState();
				}
			}
			break;
		// Modes 12, 28 and 29 return to 9 when their animation finishes.
		case 12:
		case 28:
		case 29:
			if (animationDone) {
				nextState = 9;
				applyNextState();
			}
			break;
		case 14:
		case 15:
		case 16:
		case 17:
			if (animationDone) {
				if (enraged) {
					nextState = 9;
				} else {
					nextState = 8;
				}
				applyNextState();
			}
			break;
		case 18:
			// 死亡
			if (animationDone) {
				// Bits 0x400 and 0x20 of the scene flags retire the actor; the kill adds score,
				// combo and kill counts and frees one live slot for the wave trigger.
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
				totalScore += type3Score;
				comboCounter++;
				totalKills++;
				enemyCount--;
				// A drop spawns loot here and adds the bonusScore and bonusHealth left by the last
				// loot pickup, health clamped: 900 plus 200 against a maximum of 1000 gives 1000.
				if (type3Drop != 0) {
					spawnOffset(8, 0, false, 0, 0, 0);
					totalScore += bonusScore;
					if (heroHealth < maxHealth) {
						heroHealth += bonusHealth;
						if (heroHealth >= maxHealth) {
							heroHealth = maxHealth;
						}
					}
				}
			}
			break;
		// Hurt chains lead back to neutral: 19 and 26 go to 30 then 8, 20 and 25 to 29 then 9, 21
		// and 23 to 26, 22 and 24 to 25.
		case 19:
		case 26:
			if (animationDone) {
				nextState = 30;
				applyNextState();
			}
			break;
		case 20:
		case 25:
			if (animationDone) {
				nextState = 29;
				applyNextState();
			}
			break;
		case 21:
		case 23:
			if (animationDone) {
				nextState = 26;
				applyNextState();
			}
			break;
		case 22:
		case 24:
			if (animationDone) {
				nextState = 25;
				applyNextState();
			}
			break;
		case 27:
		case 30:
			if (animationDone) {
				nextState = 8;
				applyNextState();
			}
			break;
		default:
			break;
		}
		// Commits the state queued by init on the first update.
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	/**
	 * Same nine parameter slots as type 3; decisions start from state 11.
	 */
	private void initType4() {
		dashReady = false;
		mode = -1;
		subState = 0;
		nextState = 11;
		originX = posX;
		originY = posY;
		type4Hp = params[0];
		type4Score = params[3];
		type4Param1 = params[1];
		type4Drop = params[5];
		type4Palette = params[7];
		type4Damage1 = params[2];
		type4Damage2 = params[4];
		type4Damage3 = params[6];
		type4Param8 = params[8];
		paletteSelect = type4Palette;
		enemyCount++;
	}

	private void updateType4() {
		if (GameCanvas.bossFight) {
			return;
		}
		// Faces the hero except in modes 8, 12 and 14.
		if (mode != 8 && mode != 12 && mode != 14) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
		}
		int roll = GameCanvas.randomRange(0, 10);
		switch (mode) {
		case 0:
			if (animationDone) {
				// After the attack it backs off by a horizontal (9) or vertical (10) walk chosen
				// by roll.
				backingOff = true;
				if (roll >= 5) {
					if (flipX) {
						flipX = false;
					}
				} else if (flipX) {
					flipX = true;
				}
				if (roll >= 5) {
					nextState = 9;
				} else {
					nextState = 10;
				}
				applyNextState();
			}
			break;
		case 1:
		case 13:
			if (animationDone) {
				nextState = 14;
				applyNextState();
			}
			break;
		case 2:
		case 3:
		case 6:
		case 7:
		case 14:
			if (animationDone) {
				nextState = 11;
				applyNextState();
			}
			break;
		case 4:
		case 5:
			if (animationDone) {
				nextState = 1;
				applyNextState();
			}
			break;
		case 8:
			// 死亡
			if (animationDone) {
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
				totalScore += type4Score;
				comboCounter++;
				totalKills++;
				if (type4Drop != 0) {
					spawnOffset(8, 0, false, 0, 0, 0);
					totalScore += bonusScore;
					if (heroHealth < maxHealth) {
						heroHealth += bonusHealth;
						if (heroHealth >= maxHealth) {
							heroHealth = maxHealth;
						}
					}
				}
				enemyCount--;
			}
			break;
		case 9:
			if (backingOff) {
				// Backing off ends within 30 pixels of 100 apart or after more than 18 ticks; a
				// normal walk ends within 30 pixels.
				if (Math.abs((Math.abs(hero.posX - posX) - 25600) >> 8) > 30 && modeTimer <= 18) {
					break;
				}
				modeTimer = 0;
				backingOff = false;
				nextState = 11;
				applyNextState();
				break;
			}
			if (Math.abs((hero.posX - posX) >> 8) <= 30) {
				modeTimer = 0;
				nextState = 11;
				applyNextState();
			}
			break;
		case 10:
			if (backingOff) {
				// Vertical backing off measures against 40 pixels apart with the same 30-pixel
				// tolerance; a normal walk ends within 5 pixels.
				if (Math.abs((Math.abs(hero.posY - posY) - 10240) >> 8) > 30 && modeTimer <= 18) {
					break;
				}
				modeTimer = 0;
				backingOff = false;
				nextState = 11;
				applyNextState();
				break;
			}
			if (Math.abs((hero.posY - posY) >> 8) <= 5) {
				modeTimer = 0;
				nextState = 11;
				applyNextState();
			}
			break;
		case 11:
			// Decides every 8 ticks: closes in horizontally at 30 or more pixels, else vertically
			// at 5 or more.
			if (modeTimer >= 8) {
				modeTimer = 0;
				if (roll > 5) {
					if ((hero.posX - posX) >> 8 <= -30) {
						movingUp = false;
						moveDir = 8;
						nextState = 9;
						applyNextState();
					} else if ((hero.posX - posX) >> 8 >= 30) {
						movingUp = false;
						moveDir = 16;
						nextState = 9;
						applyNextState();
					}
				} else if ((hero.posY - posY) >> 8 <= -5) {
					movingUp = true;
					moveDir = 2;
					nextState = 10;
					applyNextState();
				} else if ((hero.posY - posY) >> 8 >= 5) {
					movingUp = false;
					moveDir = 4;
					nextState = 10;
					applyNextState();
				}
			}
			// Within 30 by 5 pixels and not backing off it attacks (state 0); a negative hp then
			// overrides with state 12.
			if (Math.abs((hero.posX - posX) >> 8) <= 30 && Math.abs((hero.posY - posY) >> 8) <= 5 && !backingOff) {
				nextState = 0;
				applyNextState();
			}
			if (type4Hp < 0) {
				nextState = 12;
				applyNextState();
			}
			break;
		case 12:
			// Mode 12 finishes into 14 while hp is above 0, otherwise into death state 8.
			if (type4Hp > 0) {
				nextState = 14;
			} else {
				nextState = 8;
			}
			if (animationDone) {
				applyNextState();
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		walkTicks++;
		moveAndCollide();
	}

	private void initType5() {
		mode = -1;
		subState = 0;
		nextState = 2;
		originX = posX;
		originY = posY;
		type5Hp = params[0];
		type5Score = params[3];
		type5Param1 = params[1];
		type5Drop = params[5];
		type5Palette = params[7];
		type5Damage1 = params[2];
		type5Damage2 = params[4];
		type5Damage3 = params[6];
		type5Param8 = params[8];
		paletteSelect = type5Palette;
		type5MaxHp = type5Hp;
		enemyCount++;
	}

	private void updateType5() {
		if (GameCanvas.bossFight) {
			return;
		}
		if (mode != 9 && mode != 7 && mode != 5) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
		}
		// With the hero dead the enemy returns to decision state 2 once the current animation has
		// finished.
		if (heroHealth <= 0 && type5Hp >= 0 && animationDone) {
			nextState = 2;
			applyNextState();
		}
		// A negative hp goes straight to death state 9 before the mode logic.
		if (type5Hp < 0) {
			type5Hp = 0;
			nextState = 9;
			applyNextState();
		}
		int roll = GameCanvas.randomRange(0, 10);
		switch (mode) {
		case 0:
			if (recovering) {
				// Recovery walks end within 40 pixels of 150 apart horizontally (timeout 24) or 80
				// apart vertically (timeout 18).
				if (Math.abs((Math.abs(hero.posX - posX) - 38400) >> 8) > 40 && modeTimer <= 24) {
					break;
				}
				modeTimer = 0;
				backingOff = false;
				nextState = 2;
				applyNextState();
				break;
			}
			if (Math.abs((hero.posX - posX) >> 8) <= 30) {
				modeTimer = 0;
				nextState = 2;
				applyNextState();
			}
			break;
		case 1:
			if (recovering) {
				if (Math.abs((Math.abs(hero.posY - posY) - 20480) >> 8) > 40 && modeTimer <= 18) {
					break;
				}
				modeTimer = 0;
				backingOff = false;
				nextState = 2;
				applyNextState();
				break;
			}
			if (Math.abs((hero.posY - posY) >> 8) <= 5) {
				modeTimer = 0;
				nextState = 2;
				applyNextState();
			}
			break;
		case 2:
			// Decides every 4 ticks: clears recovering, then chases horizontally at 40 or more
			// pixels, else vertically at 5 or more.
			if (modeTimer >= 4) {
				recovering = false;
				modeTimer = 0;
				if (roll > 5) {
					if ((hero.posX - posX) >> 8 <= -40) {
						movingUp = false;
						moveDir = 8;
						nextState = 0;
						applyNextState();
					} else if ((hero.posX - posX) >> 8 >= 40) {
						movingUp = false;
						moveDir = 16;
						nextState = 0;
						applyNextState();
					}
				} else if ((hero.posY - posY) >> 8 <= -5) {
					movingUp = true;
					moveDir = 2;
					nextState = 1;
					applyNextState();
				} else if ((hero.posY - posY) >> 8 >= 5) {
					movingUp = false;
					moveDir = 4;
					nextState = 1;
					applyNextState();
				}
			}
			// Within 40 by 5 pixels it winds up in state 6.
			if (Math.abs((hero.posX - posX) >> 8) <= 40 && Math.abs((hero.posY - posY) >> 8) <= 5 && !backingOff) {
				nextState = 6;
				applyNextState();
			}
			if (type5Hp < 0) {
				type5Hp = 0;
				nextState = 9;
				applyNextState();
			}
			break;
		case 3:
			if (animationDone) {
				nextState = 4;
				applyNextState();
			}
			break;
		// After either attack it recovers by walking away.
		case 4:
		case 5:
			if (animationDone) {
				recovering = true;
				nextState = 7;
				applyNextState();
			}
			break;
		case 6:
			// 血量低于 40% 时换用另一种攻击
			if (modeTimer > 8) {
				// The limit divides before multiplying: a maximum of 95 gives 95/10*4 = 36, so hp
				// 35 uses state 3 and hp 36 uses state 5.
				if (type5Hp < type5MaxHp / 10 * 4) {
					nextState = 3;
				} else {
					nextState = 5;
				}
				applyNextState();
			}
			break;
		case 7:
			if (animationDone) {
				if (roll > 5) {
					nextState = 0;
				} else {
					nextState = 1;
				}
				applyNextState();
			}
			break;
		case 8:
		case 10:
		case 11:
		case 12:
		case 16:
			if (animationDone) {
				nextState = 2;
				applyNextState();
			}
			break;
		case 9:
			// 死亡
			if (animationDone) {
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
				totalScore += type5Score;
				if (type5Drop != 0) {
					spawnOffset(8, 0, false, 0, 0, 0);
					totalScore += bonusScore;
					if (heroHealth < maxHealth) {
						heroHealth += bonusHealth;
						if (heroHealth >= maxHealth) {
							heroHealth = maxHealth;
						}
					}
				}
				comboCounter++;
				totalKills++;
				enemyCount--;
			}
			break;
		case 13:
		case 14:
			if (animationDone) {
				nextState = 16;
				applyNextState();
			}
			break;
		case 15:
			if (animationDone) {
				nextState = 8;
				applyNextState();
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	/**
	 * 类型 1：按动画索引指定状态。
	 */
	private void setStartState() {
		// Animations 0 to 5 queue the state of the same number; any other animation queues 6.
		if (animation == 0) {
			mode = -1;
			subState = 0;
			nextState = 0;
			originX = posX;
			originY = posY;
		} else if (animation == 1) {
			mode = -1;
			subState = 0;
			nextState = 1;
			originX = posX;
			originY = posY;
		} else if (animation == 2) {
			mode = -1;
			subState = 0;
			nextState = 2;
			originX = posX;
			originY = posY;
		} else if (animation == 3) {
			mode = -1;
			subState = 0;
			nextState = 3;
			originX = posX;
			originY = posY;
		} else if (animation == 4) {
			mode = -1;
			subState = 0;
			nextState = 4;
			originX = posX;
			originY = posY;
		} else if (animation == 5) {
			mode = -1;
			subState = 0;
			nextState = 5;
			originX = posX;
			originY = posY;
		} else {
			mode = -1;
			subState = 0;
			nextState = 6;
			originX = posX;
			originY = posY;
		}
	}

	private void updateIdle() {
		if (GameCanvas.bossFight) {
			return;
		}
		// Only commits the first state; these actors never move.
		switch (mode) {
		default:
			if ((flags & 8) != 0) {
				clearFlag(8);
				applyNextState();
			}
			return;
		}
	}

	private void setInitialState() {
		// Only animations 0, 2, 3, 10, 13 and 17 queue a state here.
		if (animation == 0) {
			mode = -1;
			subState = 0;
			nextState = 0;
			originX = posX;
			originY = posY;
		}
		if (animation == 2) {
			mode = -1;
			subState = 0;
			nextState = 2;
			originX = posX;
			originY = posY;
		}
		if (animation == 3) {
			mode = -1;
			subState = 0;
			nextState = 3;
			originX = posX;
			originY = posY;
		}
		if (animation == 10) {
			mode = -1;
			subState = 0;
			nextState = 10;
			originX = posX;
			originY = posY;
		}
		if (animation == 13) {
			mode = -1;
			subState = 0;
			nextState = 13;
			originX = posX;
			originY = posY;
		}
		if (animation == 17) {
			mode = -1;
			subState = 0;
			nextState = 17;
			originX = posX;
			originY = posY;
		}
		lastProp = this;
	}

	private void updateProp() {
		if (GameCanvas.bossFight) {
			return;
		}
		// Props with these animations push against actors of other types.
		if (animation == 8 || animation == 3 || animation == 5 || animation == 6 || animation == 7 || animation == 4
				|| animation == 9 || animation == 11 || animation == 12 || animation == 10) {
			separateFromOthers();
		}
		switch (mode) {
		case 0:
			// 落后主角太远时移除
			if (posX < hero.posX - 30720) {
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
			}
			break;
		// Modes 1 and 2 loop an animation with a 12-tick wait; 16 to 19 form a similar loop, 17
		// entering it through 18.
		case 1:
			if (animationDone) {
				nextState = 2;
				applyNextState();
			}
			break;
		case 2:
			if (modeTimer >= 12) {
				modeTimer = 0;
				nextState = 1;
				applyNextState();
			}
			break;
		// Mode 11 leads to 12, which after 12 ticks retires the prop and spawns loot.
		case 11:
			if (animationDone) {
				nextState = 12;
				applyNextState();
			}
			break;
		case 12:
			if (modeTimer >= 12) {
				modeTimer = 0;
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
				spawnOffset(8, 0, false, 0, 0, 0);
			}
			break;
		case 16:
			if (animationDone) {
				nextState = 19;
				applyNextState();
			}
			break;
		case 17:
			if (modeTimer >= 12) {
				nextState = 18;
				applyNextState();
			}
			break;
		case 18:
			if (animationDone) {
				nextState = 19;
				applyNextState();
			}
			break;
		case 19:
			if (modeTimer >= 12) {
				nextState = 16;
				applyNextState();
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	private void initType6() {
		// Animation 10 is the helper spawned at the hero by mode 4 and animation 5 the one
		// summoned by mode 3; both count as live enemies but read no parameters.
		if (animation == 10) {
			mode = -1;
			subState = 0;
			nextState = 10;
			originX = hero.posX;
			originY = hero.posY;
			enemyCount++;
		} else if (animation == 5) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
			mode = -1;
			subState = 0;
			nextState = 5;
			originX = posX;
			originY = posY;
			enemyCount++;
		} else {
			mode = -1;
			subState = 0;
			nextState = 2;
			originX = posX;
			originY = posY;
			type6Hp = params[0];
			type6Score = params[3];
			type6Param1 = params[1];
			type6Drop = params[5];
			type6Palette = params[7];
			type6Damage1 = params[2];
			type6Damage2 = params[4];
			type6Damage3 = params[6];
			type6Param8 = params[8];
			paletteSelect = type6Palette;
			enemyCount++;
		}
	}

	private void updateType6() {
		if (GameCanvas.bossFight) {
			return;
		}
		// Faces the hero unless playing animation 5 or 9.
		if (animation != 5 && animation != 9) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
		}
		int distX = Math.abs(hero.posX - posX);
		int distY = Math.abs(hero.posY - posY);
		switch (mode) {
		case 0:
			// After more than two attack cycles, reaching 30 pixels of 60 apart picks the next
			// move: a summon (3 with summonPending) above 50 hp, else state 4, or a teleport (6)
			// when canSummon is false.
			if (!retreatFlag) {
				if (cycleCount > 2) {
					if (Math.abs((distX - 15360) >> 8) <= 30) {
						cycleCount = 0;
						if (canSummon) {
							if (type6Hp > 50) {
								nextState = 3;
								summonPending = true;
							} else {
								nextState = 4;
							}
						} else {
							nextState = 6;
						}
						applyNextState();
					}
					break;
				}
				// Otherwise the approach stops at 30 pixels.
				if (Math.abs(distX >> 8) <= 30) {
					nextState = 2;
					applyNextState();
				}
				break;
			}
			// While retreating it walks until within 30 pixels of 100 apart or after more than 12
			// ticks.
			if (Math.abs((distX - 25600) >> 8) > 30 && modeTimer <= 12) {
				break;
			}
			modeTimer = 0;
			retreatFlag = false;
			nextState = 2;
			applyNextState();
			break;
		case 1:
			if (Math.abs(distY >> 8) <= 5) {
				nextState = 2;
				applyNextState();
			}
			break;
		case 2:
			if (type6Hp <= 0) {
				type6Hp = 0;
				nextState = 9;
				applyNextState();
			}
			// After 8 ticks it lines up vertically when close horizontally, otherwise it
			// approaches horizontally.
			if (modeTimer > 8) {
				if (Math.abs(distX >> 8) <= 30) {
					if ((hero.posY - posY) >> 8 <= -5) {
						movingUp = true;
						moveDir = 2;
						nextState = 1;
						applyNextState();
					} else if ((hero.posY - posY) >> 8 >= 5) {
						movingUp = false;
						moveDir = 4;
						nextState = 1;
						applyNextState();
					}
				} else if ((hero.posX - posX) >> 8 <= -30) {
					movingUp = false;
					moveDir = 8;
					nextState = 0;
					applyNextState();
				} else if ((hero.posX - posX) >> 8 >= 30) {
					movingUp = false;
					moveDir = 16;
					nextState = 0;
					applyNextState();
				}
			}
			// Attacks when within 30 by 5 pixels, or after 8 ticks during a retreat.
			if (Math.abs(distX >> 8) <= 30 && Math.abs(distY >> 8) <= 5 || modeTimer >= 8 && retreatFlag) {
				nextState = 3;
				applyNextState();
			}
			break;
		case 3:
			if (animationDone) {
				// A summon spawns a type 6 helper with animation 5 here; then the enemy turns
				// round and retreats.
				if (summonPending) {
					spawnOffset(6, 5, false, 0, 0, 0);
					summonPending = false;
				}
				retreatFlag = true;
				cycleCount++;
				if (flipX) {
					flipX = false;
				} else {
					flipX = true;
				}
				nextState = 0;
				applyNextState();
			}
			break;
		case 4:
			if (animationDone) {
				// The helper appears at the hero's position.
				spawn(6, 10, hero.posX, hero.posY, false, 0);
				retreatFlag = true;
				nextState = 0;
				applyNextState();
			}
			break;
		case 5:
			if (animationDone) {
				GameCanvas.deactivateActor(shellIndex);
			}
			break;
		case 6:
			// 瞬移到主角身边
			nextState = 3;
			if (animationDone) {
				if (flipX) {
					posX = hero.posX - 7680;
					posY = hero.posY;
				} else {
					posX = hero.posX + 7680;
					posY = hero.posY;
				}
				applyNextState();
			}
			break;
		case 7:
		case 8:
			if (animationDone) {
				nextState = 2;
				applyNextState();
			}
			break;
		case 9:
			// 死亡
			if (animationDone) {
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
				totalScore += type6Score;
				comboCounter++;
				totalKills++;
				enemyCount--;
				if (type6Drop != 0) {
					spawnOffset(8, 0, false, 0, 0, 0);
					totalScore += bonusScore;
					if (heroHealth < maxHealth) {
						heroHealth += bonusHealth;
						if (heroHealth >= maxHealth) {
							heroHealth = maxHealth;
						}
					}
				}
			}
			break;
		case 10:
			if (animationDone) {
				GameCanvas.deactivateActor(shellIndex);
			}
			break;
		case 11:
		case 12:
		case 16:
			if (animationDone) {
				nextState = 2;
				applyNextState();
			}
			break;
		case 14:
			if (animationDone) {
				nextState = 15;
				applyNextState();
			}
			break;
		case 15:
			if (animationDone) {
				nextState = 16;
				applyNextState();
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	private void initType7() {
		// Animations 10 and 12 are full enemies, 12 also setting variant 1, which lets it summon;
		// animation 6 is a summoned helper counted alive without parameters.
		if (animation == 10) {
			mode = -1;
			subState = 0;
			nextState = 10;
			originX = posX;
			originY = posY;
			type7Hp = params[0];
			type7Score = params[3];
			type7Param1 = params[1];
			type7Drop = params[5];
			type7Palette = params[7];
			type7Damage1 = params[2];
			type7Damage2 = params[4];
			type7Damage3 = params[6];
			type7Param8 = params[8];
			paletteSelect = type7Palette;
			enemyCount++;
		} else if (animation == 12) {
			variant = 1;
			mode = -1;
			subState = 0;
			nextState = 12;
			originX = posX;
			originY = posY;
			type7Hp = params[0];
			type7Score = params[3];
			type7Param1 = params[1];
			type7Drop = params[5];
			type7Palette = params[7];
			type7Damage1 = params[2];
			type7Damage2 = params[4];
			type7Damage3 = params[6];
			type7Param8 = params[8];
			paletteSelect = type7Palette;
			enemyCount++;
		} else if (animation == 6) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
			mode = -1;
			subState = 0;
			nextState = 6;
			originX = posX;
			originY = posY;
			enemyCount++;
		}
	}

	private void updateType7() {
		if (GameCanvas.bossFight) {
			return;
		}
		if (animation != 10 && animation != 12 && animation != 6) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
		}
		int distX = Math.abs(hero.posX - posX);
		int distY = Math.abs(hero.posY - posY);
		int roll = GameCanvas.randomRange(0, 10);
		switch (mode) {
		case 0:
			if (type7Hp < 0) {
				nextState = 18;
				applyNextState();
			}
			// Six finished hurt reactions in a row force the heavy counter attack, state 4.
			if (hitStreak >= 6) {
				hitStreak = 0;
				nextState = 4;
				applyNextState();
			}
			// Decides every 5 ticks: chases at 30 horizontal or 5 vertical pixels, then strikes
			// within 30 by 5 pixels when not dodging, heavy after three light strikes.
			if (modeTimer > 4) {
				modeTimer = 0;
				if (roll >= 5) {
					if ((hero.posX - posX) >> 8 <= -30) {
						movingUp = false;
						moveDir = 8;
						nextState = 1;
						applyNextState();
					} else if ((hero.posX - posX) >> 8 >= 30) {
						movingUp = false;
						moveDir = 16;
						nextState = 1;
						applyNextState();
					}
				} else if ((hero.posY - posY) >> 8 <= -5) {
					movingUp = true;
					moveDir = 2;
					nextState = 2;
					applyNextState();
				} else if ((hero.posY - posY) >> 8 >= 5) {
					movingUp = false;
					moveDir = 4;
					nextState = 2;
					applyNextState();
				}
				if (Math.abs(distX >> 8) <= 30 && Math.abs(distY >> 8) <= 5 && !dodging) {
					if (strikeCount >= 3) {
						nextState = 4;
					} else {
						nextState = 3;
					}
					applyNextState();
				}
			}
			break;
		case 1:
			// Dodge walks end within 30 pixels of 100 apart horizontally or 5 of 40 vertically, or
			// after more than 24 ticks; a variant 1 enemy with two strikes then summons.
			if (dodging) {
				if (Math.abs((distX - 25600) >> 8) > 30 && modeTimer <= 24) {
					break;
				}
				modeTimer = 0;
				dodging = false;
				if (variant == 1 && strikeCount >= 2) {
					strikeCount = 0;
					nextState = 5;
				} else {
					nextState = 0;
				}
				applyNextState();
				break;
			}
			if (Math.abs(distX >> 8) <= 30) {
				nextState = 0;
				applyNextState();
			}
			break;
		case 2:
			if (dodging) {
				if (Math.abs((distY - 10240) >> 8) > 5 && modeTimer <= 24) {
					break;
				}
				modeTimer = 0;
				dodging = false;
				nextState = 0;
				applyNextState();
				break;
			}
			if (Math.abs(distY >> 8) <= 5) {
				nextState = 0;
				applyNextState();
			}
			break;
		case 3:
			if (animationDone) {
				if (roll >= 5) {
					if (flipX) {
						flipX = false;
					}
				} else if (flipX) {
					flipX = true;
				}
				strikeCount++;
				dodging = true;
				if (roll >= 5) {
					nextState = 1;
				} else {
					nextState = 2;
				}
				applyNextState();
			}
			break;
		case 4:
			if (animationDone) {
				hitStreak = 0;
				strikeCount = 0;
				dodging = true;
				if (roll >= 5) {
					nextState = 1;
				} else {
					nextState = 2;
				}
				applyNextState();
			}
			break;
		case 5:
			if (animationDone) {
				// Summons a helper of the same type with animation 6.
				spawnOffset(7, 6, false, 0, 0, 0);
				nextState = 0;
				applyNextState();
			}
			break;
		case 6:
			if (animationDone) {
				GameCanvas.deactivateActor(shellIndex);
			}
			break;
		case 7:
		case 8:
			if (animationDone) {
				// Modes 7 and 8 are hurt reactions and count toward hitStreak.
				hitStreak++;
				nextState = 0;
				applyNextState();
			}
			break;
		case 9:
			if (animationDone) {
				hitStreak = 0;
				nextState = 0;
				applyNextState();
			}
			break;
		case 10:
			// These poses wait here until the distance test on distX and distY passes, then act.
			if (Math.abs(distX >> -52) <= 10 && Math.abs(distY >> -12) <= 5) {
				nextState = 11;
				applyNextState();
			}
			break;
		case 11:
			if (animationDone) {
				nextState = 0;
				applyNextState();
			}
			break;
		case 12:
			if (Math.abs(distX >> -52) <= 10 && Math.abs(distY >> -12) <= 5) {
				nextState = 13;
				applyNextState();
			}
			break;
		case 13:
		case 15:
		case 16:
		case 17:
			if (animationDone) {
				nextState = 0;
				applyNextState();
			}
			break;
		case 14:
			if (animationDone) {
				hitStreak = 0;
				nextState = 0;
				applyNextState();
			}
			break;
		case 18:
			// 死亡
			if (animationDone) {
				hitStreak = 0;
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
				totalScore += type7Score;
				comboCounter++;
				totalKills++;
				enemyCount--;
				if (type7Drop != 0) {
					spawnOffset(8, 0, false, 0, 0, 0);
					totalScore += bonusScore;
					if (heroHealth < maxHealth) {
						heroHealth += bonusHealth;
						if (heroHealth >= maxHealth) {
							heroHealth = maxHealth;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	private void initType8() {
		mode = -1;
		subState = 0;
		nextState = 0;
		originX = posX;
		originY = posY;
		// Loot counts as a live actor for wave triggers until picked up.
		enemyCount++;
	}

	/**
	 * 战利品：靠近主角后被拾取。
	 */
	private void updateType8() {
		if (GameCanvas.bossFight) {
			return;
		}
		if (hero.posX - posX >= 0) {
			flipX = false;
		} else {
			flipX = true;
		}
		int distX = Math.abs(hero.posX - posX);
		int distY = Math.abs(hero.posY - posY);
		switch (mode) {
		case 0:
			// Pickup needs 10 horizontal and 5 vertical pixels; otherwise the loot walks
			// vertically until on the hero's row, then horizontally.
			if (Math.abs(distX >> 8) <= 10 && Math.abs(distY >> 8) <= 5) {
				nextState = 3;
				applyNextState();
				break;
			}
			if (Math.abs(distY >> 8) <= 5) {
				if ((hero.posX - posX) >> 8 <= -10) {
					movingUp = false;
					moveDir = 8;
					nextState = 1;
					applyNextState();
					break;
				}
				if ((hero.posX - posX) >> 8 >= 10) {
					movingUp = false;
					moveDir = 16;
					nextState = 1;
					applyNextState();
				}
				break;
			}
			if ((hero.posY - posY) >> 8 <= -5) {
				movingUp = true;
				moveDir = 2;
				nextState = 2;
				applyNextState();
				break;
			}
			if ((hero.posY - posY) >> 8 >= 5) {
				movingUp = false;
				moveDir = 4;
				nextState = 2;
				applyNextState();
			}
			break;
		case 1:
			if (Math.abs(distX >> 8) <= 10) {
				nextState = 0;
				applyNextState();
			}
			break;
		case 2:
			if (Math.abs(distY >> 8) <= 5) {
				nextState = 0;
				applyNextState();
			}
			break;
		case 3:
			if (animationDone) {
				// The reward depends on the shared paletteSelect: 0 gives 10 score, 1 gives 200
				// health. The values are only stored; the next kill with a drop adds them.
				switch (paletteSelect) {
				case 0:
					bonusScore = 10;
					bonusHealth = 0;
					itemsCollected++;
					break;
				case 1:
					bonusScore = 0;
					bonusHealth = 200;
					break;
				default:
					break;
				}
				enemyCount--;
				GameCanvas.deactivateActor(shellIndex);
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	private void initType9() {
		mode = -1;
		subState = 0;
		nextState = 0;
		originX = posX;
		originY = posY;
	}

	private void updateType9() {
		switch (mode) {
		case 0:
			nextState = 0;
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	private void initType14() {
		// Animations 0 to 3 pick the matching state, others state 4.
		if (animation == 0) {
			mode = -1;
			subState = 0;
			nextState = 0;
			originX = posX;
			originY = posY;
		} else if (animation == 1) {
			mode = -1;
			subState = 0;
			nextState = 1;
			originX = posX;
			originY = posY;
		} else if (animation == 2) {
			mode = -1;
			subState = 0;
			nextState = 2;
			originX = posX;
			originY = posY;
		} else if (animation == 3) {
			mode = -1;
			subState = 0;
			nextState = 3;
			originX = posX;
			originY = posY;
		} else {
			mode = -1;
			subState = 0;
			nextState = 4;
			originX = posX;
			originY = posY;
		}
	}

	private void updateType14() {
		// These types only commit their first state and move.
		switch (mode) {
		default:
			if ((flags & 8) != 0) {
				clearFlag(8);
				applyNextState();
			}
			moveAndCollide();
			return;
		}
	}

	private void initType10() {
		// Animations 0 to 2 pick the matching state, others state 3.
		if (animation == 0) {
			mode = -1;
			subState = 0;
			nextState = 0;
			originX = posX;
			originY = posY;
		} else if (animation == 1) {
			mode = -1;
			subState = 0;
			nextState = 1;
			originX = posX;
			originY = posY;
		} else if (animation == 2) {
			mode = -1;
			subState = 0;
			nextState = 2;
			originX = posX;
			originY = posY;
		} else {
			mode = -1;
			subState = 0;
			nextState = 3;
			originX = posX;
			originY = posY;
		}
	}

	private void updateType10() {
		switch (mode) {
		default:
			if ((flags & 8) != 0) {
				clearFlag(8);
				applyNextState();
			}
			moveAndCollide();
			return;
		}
	}

	private void initType11() {
		mode = -1;
		subState = 0;
		nextState = 0;
		originX = posX;
		originY = posY;
	}

	private void updateType11() {
		switch (mode) {
		default:
			if ((flags & 8) != 0) {
				clearFlag(8);
				applyNextState();
			}
			moveAndCollide();
			return;
		}
	}

	private void initType12() {
		// Animations 1 to 5 pick the matching state, others state 0.
		if (animation == 1) {
			mode = -1;
			subState = 0;
			nextState = 1;
			originX = posX;
			originY = posY;
		} else if (animation == 2) {
			mode = -1;
			subState = 0;
			nextState = 2;
			originX = posX;
			originY = posY;
		} else if (animation == 3) {
			mode = -1;
			subState = 0;
			nextState = 3;
			originX = posX;
			originY = posY;
		} else if (animation == 4) {
			mode = -1;
			subState = 0;
			nextState = 4;
			originX = posX;
			originY = posY;
		} else if (animation == 5) {
			mode = -1;
			subState = 0;
			nextState = 5;
			originX = posX;
			originY = posY;
		} else {
			mode = -1;
			subState = 0;
			nextState = 0;
			originX = posX;
			originY = posY;
		}
	}

	private void updateType12() {
		switch (mode) {
		default:
			if ((flags & 8) != 0) {
				clearFlag(8);
				applyNextState();
			}
			moveAndCollide();
			return;
		}
	}

	private void initType13() {
		mode = -1;
		subState = 0;
		nextState = 12;
		originX = posX;
		originY = posY;
		type13Hp = params[0];
		type13Score = params[3];
		type13Param1 = params[1];
		type13Drop = params[5];
		type13Palette = params[7];
		type13Damage1 = params[2];
		type13Damage2 = params[4];
		type13Damage3 = params[6];
		type13Param8 = params[8];
		paletteSelect = type13Palette;
		enemyCount++;
	}

	private void updateType13() {
		if (GameCanvas.bossFight) {
			return;
		}
		if (mode != 2 && mode != 8 && mode != 5 && mode != 3) {
			if (hero.posX - posX >= 0) {
				flipX = false;
			} else {
				flipX = true;
			}
		}
		int distX = Math.abs(hero.posX - posX);
		int distY = Math.abs(hero.posY - posY);
		// Set each tick to 80 pixels horizontally and 40 vertically.
		keepDistX = 20480;
		keepDistY = 10240;
		switch (mode) {
		case 0:
			// After a swing it walks away until 80 pixels apart, within 5.
			if (turning) {
				if (Math.abs((distX - keepDistX) >> 8) <= 5) {
					turning = false;
					nextState = 12;
					applyNextState();
				}
				break;
			}
			if (Math.abs(distX >> 8) <= 40) {
				nextState = 12;
				applyNextState();
			}
			break;
		case 1:
			if (Math.abs(distY >> 8) <= 10) {
				nextState = 12;
				applyNextState();
			}
			break;
		case 2:
			if (animationDone) {
				// Each finished swing counts and turns the enemy round; two swings lead to state 3
				// from mode 11.
				swingCount++;
				turning = true;
				if (flipX) {
					flipX = false;
				} else {
					flipX = true;
				}
				nextState = 0;
				applyNextState();
			}
			break;
		case 3:
			if (animationDone) {
				// State 3 resets the hit counter and counts turns; two turns lead to state 5,
				// which resets them.
				hitCounter = 0;
				turnCount++;
				turning = true;
				if (flipX) {
					flipX = false;
				} else {
					flipX = true;
				}
				nextState = 0;
				applyNextState();
			}
			break;
		case 4:
			if (animationDone) {
				nextState = 12;
				applyNextState();
			}
			break;
		case 5:
			if (animationDone) {
				turnCount = 0;
				nextState = 12;
				applyNextState();
			}
			break;
		case 6:
			if (animationDone) {
				hitCounter++;
				nextState = 12;
				applyNextState();
			}
			break;
		case 7:
			if (animationDone) {
				hitRecoil = true;
				nextState = 12;
				applyNextState();
			}
			break;
		case 8:
			// 死亡
			if (animationDone) {
				GameCanvas.actorFlags[actorId] |= 0x400;
				GameCanvas.actorFlags[actorId] |= 0x20;
				totalScore += type13Score;
				comboCounter++;
				totalKills++;
				enemyCount--;
				if (type13Drop != 0) {
					spawnOffset(8, 0, false, 0, 0, 0);
					totalScore += bonusScore;
					if (heroHealth < maxHealth) {
						heroHealth += bonusHealth;
						if (heroHealth >= maxHealth) {
							heroHealth = maxHealth;
						}
					}
				}
			}
			break;
		case 11:
			// Attack choice every 4 ticks: two swings give 3, two turns give 5, else a swing (2).
			if (modeTimer >= 4) {
				modeTimer = 0;
				if (swingCount >= 2) {
					swingCount = 0;
					nextState = 3;
					applyNextState();
					break;
				}
				if (turnCount >= 2) {
					nextState = 5;
					applyNextState();
					break;
				}
				nextState = 2;
				applyNextState();
			}
			break;
		case 12:
			// The death check comes first and skips the rest of this tick.
			if (type13Hp <= 0) {
				type13Hp = 0;
				nextState = 8;
				applyNextState();
				break;
			}
			// Ten counted hits force state 3; a recoil flag leads to 4 after 4 ticks.
			if (hitCounter >= 10) {
				nextState = 3;
				applyNextState();
			}
			if (hitRecoil && modeTimer >= 4) {
				hitRecoil = false;
				nextState = 4;
				applyNextState();
			}
			// Every 8 ticks it closes in and, within 40 by 10 pixels, starts the attack choice
			// (11).
			if (modeTimer >= 8) {
				modeTimer = 0;
				if (Math.abs(distY >> 8) <= 10) {
					if ((hero.posX - posX) >> 8 <= -30) {
						movingUp = false;
						moveDir = 8;
						nextState = 0;
						applyNextState();
					} else if ((hero.posX - posX) >> 8 >= 30) {
						movingUp = false;
						moveDir = 16;
						nextState = 0;
						applyNextState();
					}
				} else if ((hero.posY - posY) >> 8 <= -10) {
					movingUp = true;
					moveDir = 2;
					nextState = 1;
					applyNextState();
				} else if ((hero.posY - posY) >> 8 >= 10) {
					movingUp = false;
					moveDir = 4;
					nextState = 1;
					applyNextState();
				}
				if (Math.abs(distX >> 8) <= 40 && Math.abs(distY >> 8) <= 10) {
					nextState = 11;
					applyNextState();
				}
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	/**
	 * 玩家控制
	 */
	private void initPlayer() {
		// Animation 21 is the mount helper spawned during riding; it does not become the hero.
		if (animation == 21) {
			animSpeed = 20;
			mode = -1;
			subState = 0;
			nextState = 21;
		} else {
			hero = this;
			// Any other type 0 actor becomes the hero, snaps the camera and sets the left move
			// limit to the camera x.
			GameCanvas.updateCamera(false);
			animSpeed = 20;
			mode = -1;
			subState = 0;
			rideHits = 0;
			nextState = 14;
			GameCanvas.camLagX = GameCanvas.camX;
		}
	}

	/**
	 * 玩家自由行动时的逻辑块
	 */
	private void updateHeroControl() {
		int shell = GameCanvas.activeHead;
		int nearest = -1;
		// 查找离主角最近的敌人
		for (; shell >= 0; shell = nextShell) {
			nextShell = GameCanvas.shellNext[shell];
			Actor other = GameCanvas.actorShells[shell];
			// Types 0 to 2, 8 to 12, 14 and 17 are skipped, so only types 3 to 7, 13, 15 and 16
			// count; the closest by horizontal distance wins.
			if (other.type != 17 && other.type != 2 && other.type != 1 && other.type != 0 && other.type != 8
					&& other.type != 9 && other.type != 11 && other.type != 10 && other.type != 12 && other.type != 14) {
				if (nearest != -1) {
					if (Math.abs(hero.posX - GameCanvas.actorShells[nearest].posX) > Math.abs(hero.posX - GameCanvas.actorShells[shell].posX)) {
						nearest = shell;
					}
				} else {
					nearest = shell;
				}
				// targetFound stays true once set; hero state 14 clears it when spawning the
				// mount.
				targetFound = true;
				nearestEnemy = GameCanvas.actorShells[nearest];
				targetX = nearestEnemy.posX;
				targetY = nearestEnemy.posY;
			}
		}
		// In game state 40 only the enemy search runs.
		if (GameCanvas.gameState == 40) {
			return;
		}
		// Facing follows the held key masks except during attacks, jumps and hurt states.
		if (mode != 11 && mode != 3 && mode != 2 && mode != 3 && mode != 15 && mode != 0 && mode != 6 && mode != 7
				&& mode != 9 && mode != 10 && mode != 19 && mode != 20) {
			if (GameCanvas.isHeld(36)) {
				flipX = true;
			} else if (GameCanvas.isHeld(136)) {
				flipX = false;
			}
		}
		if (GameCanvas.isHeld(65)) {
			movingUp = true;
		} else if (GameCanvas.isHeld(4098)) {
			movingUp = false;
		}
		if (dialogueDone && blinkTimer > 36) {
			dialogueDone = false;
		}
		switch (mode) {
		case -100:
			// 等待方向键的第二次按下
			if (GameCanvas.isTapped(12)) {
				// A second tap of the same keys within the tap budget dashes (13); holding walks
				// (1).
				if (pendingKeys == GameCanvas.keysPressed && tapCount <= 3) {
					nextState = 13;
					lastFacing = flipX;
					pendingKeys = -1;
					applyNextState();
				}
			} else if (GameCanvas.isHeld(12)) {
				nextState = 1;
				lastFacing = flipX;
				applyNextState();
				pendingKeys = -1;
			}
			if (GameCanvas.isTapped(1049088)) {
				if (riding) {
					nextState = 23;
				} else {
					nextState = 0;
				}
				applyNextState();
				pendingKeys = -1;
				break;
			}
			if (GameCanvas.isHeld(3)) {
				nextState = 8;
				applyNextState();
				pendingKeys = -1;
				break;
			}
			// A jump press starts a jump from the current height; more than three in this wait
			// return to idle.
			if (GameCanvas.isHeld(160)) {
				nextState = 2;
				movingUp = true;
				landY = posY;
				applyNextState();
				pendingKeys = -1;
				tapCount++;
				if (tapCount > 3) {
					if (riding) {
						nextState = 26;
					} else {
						nextState = 14;
					}
					applyNextState();
					pendingKeys = -1;
				}
			}
			break;
		case 0:
			// Taps during the first punch are buffered; when it ends a buffered attack continues
			// to state 6, else idle.
			if (GameCanvas.isTapped(1048576)) {
				if (!attackPressed) {
					attackPressed = true;
				} else {
					attackPressed = true;
					attackChained = true;
				}
			}
			if (GameCanvas.isTapped(1)) {
				if (!upPressed) {
					upPressed = true;
				} else {
					upPressed = true;
				}
			} else if (GameCanvas.isTapped(4)) {
				if (flipX) {
					if (!sidePressed) {
						sidePressed = true;
					} else {
						sidePressed = true;
					}
				}
			} else if (GameCanvas.isTapped(8) && !flipX) {
				if (!sidePressed) {
					sidePressed = true;
				} else {
					sidePressed = true;
				}
			}
			if (animationDone) {
				if (!attackPressed) {
					attackPressed = false;
					attackChained = false;
					upPressed = false;
					nextState = 14;
				} else if (attackPressed) {
					nextState = 6;
				}
				applyNextState();
			}
			break;
		case 1:
			if (GameCanvas.isTapped(1049088)) {
				if (riding) {
					riderAttacking = true;
					nextState = 23;
				} else {
					nextState = 0;
				}
				applyNextState();
				break;
			}
			// Walking lasts only while the keys are held; switching to the mask 3 keys releases
			// masks 4 and 8.
			if (!GameCanvas.isHeld(12)) {
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
				break;
			}
			if (GameCanvas.isHeld(3)) {
				nextState = 8;
				if (GameCanvas.isHeld(4)) {
					GameCanvas.releaseKey(4);
				}
				if (GameCanvas.isHeld(8)) {
					GameCanvas.releaseKey(8);
				}
				applyNextState();
				break;
			}
			// Turning round re-enters the walk state to reload its motion with the new facing.
			if (lastFacing != flipX) {
				nextState = 1;
				lastFacing = flipX;
				applyNextState();
			}
			break;
		case 2:
			if (animationDone) {
				nextState = 4;
				applyNextState();
			}
			break;
		case 3:
			if (GameCanvas.isTapped(1049088) && !sidePressed) {
				sidePressed = true;
			}
			// A buffered tap turns the dash into the special strike (11); otherwise it ends in
			// idle or riding idle.
			if (sidePressed) {
				nextState = 11;
			} else if (riding) {
				nextState = 26;
			} else {
				nextState = 14;
			}
			if (animationDone) {
				applyNextState();
			}
			break;
		case 5:
			if (animationDone) {
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
			}
			break;
		case 6:
			// Follow-up priority when the second hit ends: up (15), then side (11), then chained
			// attack (7); nothing buffered returns to idle.
			if (GameCanvas.isTapped(1049088) && !attackChained) {
				attackPressed = false;
				attackChained = true;
				upPressed = false;
				sidePressed = false;
			}
			if (GameCanvas.isTapped(65) && attackPressed) {
				attackPressed = false;
				attackChained = false;
				upPressed = true;
				sidePressed = false;
			}
			if (GameCanvas.isTapped(4) && flipX && !sidePressed) {
				sidePressed = true;
				attackChained = false;
				upPressed = false;
			}
			if (GameCanvas.isTapped(8) && !flipX && !sidePressed) {
				sidePressed = true;
				attackChained = false;
				upPressed = false;
			}
			if (animationDone) {
				if (!attackChained && !upPressed && !sidePressed) {
					attackPressed = false;
					attackChained = false;
					upPressed = false;
					nextState = 14;
				} else if (upPressed) {
					nextState = 15;
				} else if (sidePressed) {
					nextState = 11;
				} else if (attackChained) {
					nextState = 7;
				}
				applyNextState();
			}
			break;
		case 7:
			attackPressed = false;
			attackChained = false;
			upPressed = false;
			sidePressed = false;
			if (animationDone) {
				nextState = 14;
				applyNextState();
			}
			break;
		case 8:
			if (GameCanvas.isTapped(1049088)) {
				if (riding) {
					riderAttacking = true;
					nextState = 23;
				} else {
					nextState = 0;
				}
				applyNextState();
				break;
			}
			if (!GameCanvas.isHeld(3)) {
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
				break;
			}
			if (GameCanvas.isHeld(12)) {
				if (GameCanvas.isHeld(1)) {
					GameCanvas.releaseKey(1);
				}
				if (GameCanvas.isHeld(2)) {
					GameCanvas.releaseKey(2);
				}
				nextState = 1;
				applyNextState();
			}
			break;
		case 9:
			if (animationDone) {
				// Hurt damage lands when the hurt animation ends, from the damage of the last
				// enemy to publish; health already below 0 is not reduced further.
				hitLight = false;
				if (heroHealth >= 0) {
					heroHealth -= enemyDamage;
				}
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
			}
			break;
		case 10:
			if (animationDone) {
				hitMedium = false;
				if (heroHealth >= 0) {
					heroHealth -= enemyDamage;
				}
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
			}
			break;
		case 11:
			if (animationDone) {
				finisher = false;
				sidePressed = false;
				heroSpecial = false;
				heroStrike = false;
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
			}
			break;
		case 12:
			if (animationDone) {
				nextState = 2;
				applyNextState();
			}
			break;
		case 13:
			if (GameCanvas.isTapped(1049088) && !sidePressed) {
				sidePressed = true;
			}
			if (animationDone) {
				nextState = 3;
				applyNextState();
			}
			break;
		case 14:
			// 站立：清除所有攻击标志
			heroStrike = false;
			heroPunch = false;
			heroKick = false;
			heroCombo = false;
			heroThrow = false;
			heroJumpHit = false;
			heroSpecial = false;
			heroGrab = false;
			heroStun = false;
			hitLight = false;
			hitMedium = false;
			hitHeavy = false;
			// idleLong marks 24 ticks of standing.
			if (modeTimer >= 24) {
				idleLong = true;
				modeTimer = 0;
			}
			// Entering a riding zone spawns the mount helper on the nearest enemy and switches to
			// riding.
			if (rideZone) {
				if (targetFound) {
					spawn(0, 21, nearestEnemy.posX, nearestEnemy.posY, false, 0);
					targetFound = false;
				}
				mounted = true;
				riding = true;
				nextState = 22;
				applyNextState();
				idleLong = false;
			}
			// A directional tap enters the double-tap wait, set directly as mode -100 without a
			// table row, so modeTimer keeps counting.
			if (GameCanvas.isTapped(12)) {
				mode = -100;
				pendingKeys = GameCanvas.keysPressed;
				tapCount = 0;
				break;
			}
			if (GameCanvas.isTapped(1049088)) {
				if (riding) {
					riderAttacking = true;
					nextState = 23;
				} else {
					nextState = 0;
				}
				applyNextState();
				idleLong = false;
			} else if (GameCanvas.isHeld(3)) {
				nextState = 8;
				applyNextState();
				idleLong = false;
			} else if (GameCanvas.isTapped(160)) {
				// Jumps record landY as the ground line used by landing and depth checks.
				nextState = 12;
				movingUp = true;
				landY = posY;
				applyNextState();
				idleLong = false;
			}
			// Zero health overrides any input chosen above.
			if (heroHealth <= 0) {
				nextState = 18;
				applyNextState();
				idleLong = false;
			}
			// Input buffers are cleared after the checks, so idle never carries a buffered press
			// forward.
			attackPressed = false;
			attackChained = false;
			upPressed = false;
			sidePressed = false;
			finisher = false;
			grabPressed = false;
			guardPressed = false;
			break;
		case 15:
			if (GameCanvas.isTapped(1049088)) {
				if (!grabPressed) {
					grabPressed = true;
				} else {
					grabPressed = true;
				}
			}
			if (GameCanvas.isTapped(1)) {
				if (!jumpPressed) {
					jumpPressed = true;
				} else {
					jumpPressed = true;
				}
			}
			if (animationDone) {
				upPressed = false;
				// After the rising attack a buffered attack goes to 16, else 27.
				if (grabPressed) {
					heroThrow = false;
					heroStrike = false;
					nextState = 16;
				} else {
					nextState = 27;
				}
				applyNextState();
			}
			break;
		case 16:
			if (animationDone) {
				finisher = false;
				heroCombo = false;
				heroStrike = false;
				nextState = 14;
				applyNextState();
			}
			break;
		case 17:
			if (animationDone) {
				grabPressed = false;
				nextState = 16;
				applyNextState();
			}
			break;
		case 18:
			// 死亡
			if (animationDone) {
				// Ends the level, sets game state 41 and calls onLevelStart with 7.
				GameCanvas.onLevelEnd(GameCanvas.mainActorId, false);
				GameCanvas.setGameState(41);
				GameCanvas.onLevelStart(7);
			}
			break;
		case 19:
			if (animationDone) {
				hitHeavy = false;
				if (heroHealth >= 0) {
					heroHealth -= enemyDamage;
				}
				nextState = 20;
				applyNextState();
			}
			break;
		case 20:
			if (animationDone) {
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
			}
			break;
		case 21: {
			// 坐骑跟随最近的敌人
			if (mounted) {
				posX = nearestEnemy.posX;
				posY = nearestEnemy.posY + 2;
				break;
			}
			riderAttacking = false;
			GameCanvas.deactivateActor(shellIndex);
			break;
		}
		case 22:
			if (animationDone) {
				nextState = 26;
				applyNextState();
			}
			break;
		case 23:
			// Faces opposite to the nearest enemy's facing.
			if (nearestEnemy.flipX) {
				flipX = false;
			} else {
				flipX = true;
			}
			if (animationDone) {
				// Every third riding attack plays the finishing state 25.
				rideHits++;
				if (rideHits >= 3) {
					nextState = 25;
				} else {
					nextState = 26;
				}
				applyNextState();
			}
			break;
		case 24:
			if (animationDone) {
				nextState = 14;
				applyNextState();
			}
			break;
		case 25:
			if (animationDone) {
				rideHits = 0;
				nextState = 26;
				applyNextState();
			}
			break;
		case 26:
			// Riding idle mirrors idle: attack, leave when the zone closes, dash, jump or die; it
			// also clears the enemy hit flags.
			if (GameCanvas.isTapped(1049088)) {
				if (riding) {
					riderAttacking = true;
					nextState = 23;
				}
				applyNextState();
			}
			if (!rideZone) {
				if (riding) {
					mounted = false;
					riding = false;
					nextState = 24;
				}
				applyNextState();
			}
			if (GameCanvas.isTapped(12)) {
				mode = -100;
				pendingKeys = GameCanvas.keysPressed;
				tapCount = 0;
				break;
			}
			if (GameCanvas.isHeld(3)) {
				nextState = 8;
				applyNextState();
			}
			if (GameCanvas.isTapped(160)) {
				nextState = 12;
				movingUp = true;
				landY = posY;
				applyNextState();
			}
			if (heroHealth <= 0) {
				nextState = 18;
				applyNextState();
			}
			attackPressed = false;
			attackChained = false;
			upPressed = false;
			sidePressed = false;
			finisher = false;
			grabPressed = false;
			guardPressed = false;
			hitLight = false;
			hitMedium = false;
			hitHeavy = false;
			break;
		case 27:
			if (animationDone) {
				if (riding) {
					nextState = 26;
				} else {
					nextState = 14;
				}
				applyNextState();
			}
			break;
		default:
			break;
		}
		if ((flags & 8) != 0) {
			clearFlag(8);
			applyNextState();
		}
		moveAndCollide();
	}

	/**
	 * 受击处理：主角按敌人攻击类型进入受击状态；敌人按主角攻击类型进入受击状态并扣血。
	 */
	public void applyHeroEffects() {
		// Hero side: the hurt, jump and death animations listed here ignore hits. Later checks
		// win, so heavy beats medium beats light.
		if (this == hero) {
			if (animation != 9 && animation != 10 && animation != 19 && animation != 18 && animation != 20
					&& animation != 2 && animation != 4 && animation != 5) {
				if (hitLight) {
					hero.nextState = 9;
				}
				if (hitMedium) {
					hero.nextState = 10;
				}
				if (hitHeavy) {
					hero.nextState = 19;
				}
				hero.applyNextState();
			}
		} else {
			// Type 3 picks its hurt row by the hero's attack in the order special, throw, grab,
			// combo, kick, punch, using the enraged row when enraged; special and throw hits also
			// set GameCanvas badge flags.
			if (type == 3 && mode != 18 && mode != 12) {
				if (heroSpecial) {
					if (enraged) {
						nextState = 28;
					} else {
						nextState = 27;
					}
					GameCanvas.showBadgeA = true;
				} else if (heroThrow) {
					if (enraged) {
						nextState = 22;
					} else {
						nextState = 21;
					}
					GameCanvas.showBadgeB = true;
				} else if (heroGrab) {
					if (enraged) {
						nextState = 24;
					} else {
						nextState = 23;
					}
					GameCanvas.showBadgeA = true;
				} else if (heroCombo) {
					if (enraged) {
						nextState = 20;
					} else {
						nextState = 19;
					}
				} else if (heroKick) {
					if (enraged) {
						nextState = 15;
					} else {
						nextState = 14;
					}
				} else if (heroPunch) {
					if (enraged) {
						nextState = 17;
					} else {
						nextState = 16;
					}
				}
				// Damage is taken even when no attack flag matched.
				type3Hp -= heroHitDamage;
				applyNextState();
			}
			if (type == 5 && mode != 9 && mode != 6 && mode != 7) {
				if (heroSpecial) {
					nextState = 14;
					GameCanvas.showBadgeA = true;
				} else if (heroThrow) {
					nextState = 13;
					GameCanvas.showBadgeB = true;
				} else if (heroGrab) {
					nextState = 12;
				} else if (heroCombo) {
					nextState = 16;
				} else if (heroKick) {
					nextState = 10;
				} else {
					nextState = 11;
				}
				// Types 5 and 6 only subtract while hp is above 0; at 0 or below they go to death
				// state 9.
				if (type5Hp > 0) {
					type5Hp -= heroHitDamage;
				} else {
					type5Hp = 0;
					nextState = 9;
				}
				applyNextState();
			}
			// For type 4, heroJumpHit and heroStun rank between throw and special.
			if (type == 4 && mode != 8) {
				if (heroThrow) {
					nextState = 4;
					GameCanvas.showBadgeB = true;
				} else if (heroJumpHit) {
					nextState = 6;
				} else if (heroStun) {
					nextState = 5;
				} else if (heroSpecial) {
					nextState = 13;
					GameCanvas.showBadgeA = true;
				} else if (heroGrab) {
					nextState = 3;
				} else if (heroCombo) {
					nextState = 12;
				} else if (heroKick) {
					nextState = 6;
				} else {
					nextState = 7;
				}
				type4Hp -= heroHitDamage;
				applyNextState();
			}
			if (type == 6) {
				if (heroSpecial) {
					nextState = 8;
					GameCanvas.showBadgeA = true;
				} else if (heroThrow) {
					nextState = 14;
					GameCanvas.showBadgeB = true;
				} else {
					nextState = 7;
				}
				if (type6Hp > 0) {
					type6Hp -= heroHitDamage;
				} else {
					type6Hp = 0;
					nextState = 9;
					applyNextState();
				}
				applyNextState();
			}
			if (type == 7) {
				if (heroPunch) {
					nextState = 7;
				} else if (heroKick) {
					nextState = 8;
				} else if (heroCombo) {
					nextState = 7;
				} else if (heroSpecial) {
					nextState = 14;
					GameCanvas.showBadgeA = true;
				} else if (heroThrow) {
					nextState = 9;
					GameCanvas.showBadgeB = true;
				} else if (heroGrab) {
					nextState = 16;
				} else {
					nextState = 7;
				}
				if (type7Hp >= 0) {
					type7Hp -= heroHitDamage;
				} else {
					type7Hp = 0;
				}
				applyNextState();
			}
			// Type 2 props advance one stage per hit: 3 to 4, 4 to 5, 5 to 6, 6 to 7, 7 to 8 once
			// its animation is done, 9 to 10, 10 to 11.
			if (type == 2) {
				if (mode == 3) {
					nextState = 4;
				}
				if (mode == 4) {
					nextState = 5;
				}
				if (mode == 5) {
					nextState = 6;
				}
				if (mode == 6) {
					nextState = 7;
				}
				if (mode == 7 && animationDone) {
					nextState = 8;
				}
				if (mode == 9) {
					nextState = 10;
				}
				if (mode == 10) {
					nextState = 11;
				}
				applyNextState();
			}
			// Type 13 uses state 7 for stun, throw or special, and 6 for any other attack.
			if (type == 13) {
				if (!heroStun && !heroThrow && !heroSpecial) {
					nextState = 6;
				} else {
					nextState = 7;
				}
				if (type13Hp >= 0) {
					type13Hp -= heroHitDamage;
				} else {
					type13Hp = 0;
				}
				applyNextState();
			}
		}
	}

	/**
	 * 按类型选择状态表。
	 */
	public void selectStateTable(int type) {
		// Types without a case keep their current table; after reset that is null, so types 15 and
		// up must not apply states.
		switch (type) {
		case 0:
			stateTemplate = null;
			stateTable = heroStates;
			break;
		case 1:
			stateTemplate = null;
			stateTable = statesType1;
			break;
		case 2:
			stateTemplate = null;
			stateTable = statesType2;
			break;
		case 3:
			stateTemplate = null;
			stateTable = statesType3;
			break;
		case 4:
			stateTemplate = null;
			stateTable = statesType4;
			break;
		case 5:
			stateTemplate = null;
			stateTable = statesType5;
			break;
		case 6:
			stateTemplate = null;
			stateTable = statesType6;
			break;
		case 7:
			stateTemplate = null;
			stateTable = statesType7;
			break;
		case 8:
			stateTemplate = null;
			stateTable = statesType8;
			break;
		case 9:
			stateTemplate = null;
			stateTable = statesType9;
			break;
		case 10:
			stateTemplate = null;
			stateTable = statesType10;
			break;
		case 11:
			stateTemplate = null;
			stateTable = statesType11;
			break;
		case 12:
			stateTemplate = null;
			stateTable = statesType12;
			break;
		case 13:
			stateTemplate = null;
			stateTable = statesType13;
			break;
		case 14:
			stateTemplate = null;
			stateTable = statesType14;
			break;
		default:
			break;
		}
	}

	/**
	 * 切换到状态表中的某个状态。
	 * @param state 状态索引，-1 表示不变
	 */
	public int applyState(int state) {
		if (state == -1) {
			return -1;
		}
		this.stateId = state;
		// Only the low 8 bits index rows, so state 9 uses offset 45. The row sets mode, restarting
		// modeTimer, forces the animation to restart and rebuilds actionFlags; collision bits only
		// accumulate.
		int offset = (state & 0xff) * 5;
		int[] table = this.stateTable;
		setMode(table[offset]);
		setAnimation(table[offset + 1], true);
		actionFlags = flags | table[offset + 2];
		collisionMask |= table[offset + 3];
		// A param of -1 keeps the previous stateParam.
		if (table[offset + 4] != -1) {
			stateParam = table[offset + 4];
		}
		return 0;
	}

	private void applyNextState() {
		applyState(nextState);
	}

	/**
	 * 本角色的身体边界是否与给定矩形相交。
	 */
	private boolean overlapsHero(short[] rect) {
		// A rectangle whose opposite corners coincide has no area and never overlaps. Edges use
		// strict comparisons, so boxes that only touch do not count.
		if (rect[0] == rect[2] && rect[1] == rect[3]) {
			return false;
		}
		// Tests this actor's body box; callers pass the other rectangle.
		getBounds(0, boundsTarget);
		if (boundsTarget[0] < rect[2] && boundsTarget[1] < rect[3] && boundsTarget[2] > rect[0] && boundsTarget[3] > rect[1]) {
			return true;
		}
		return false;
	}

	/**
	 * 本角色的场景边界是否与给定矩形相交。
	 */
	private boolean overlapsHeroAttack(short[] rect) {
		if (rect[0] == rect[2] && rect[1] == rect[3]) {
			return false;
		}
		// Same test against this actor's fixed scene rectangle.
		getBounds(2, boundsTarget);
		if (boundsTarget[0] < rect[2] && boundsTarget[1] < rect[3] && boundsTarget[2] > rect[0] && boundsTarget[3] > rect[1]) {
			return true;
		}
		return false;
	}
}
