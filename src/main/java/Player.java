import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Player extends Actor {

	// Объекты.
	private LevelScene world;
	private GameCanvas core;
	
	// Выстрелы и следы от них.
	private Actor[] shots;
	private Actor[] bursts;
	
	// Текущие параметры игрока.
	private int shotIndex;
	private int dir;
	private int frame;
	private int invulnerableTimer;
	private int lastMove;
	
	// Таймеры игрока.
	private int holdTimer;
	private int spinDelay;
	private int spinCooldown;
	
	// Дополнительно.
	public int spreadShots;
	public boolean bombing;
	
	public int score;

	public Player(LevelScene game, GameCanvas context, Sprite[] frames) {
		super(frames);

		world = game;
		core = context;
		
		// shots[i] and bursts[i] are a pair: an impact always appears in the burst with its shot's
		// index. Every loop here assumes exactly 9 of each.
		shots = new Actor[9];
		bursts = new Actor[9];
		
		Sprite[] burstSprites = (new Sprite("explosion.png")).split(4, 4);
		int i = 9;
		
		while(i-- != 0) {
			shots[i] = new Actor(world.bulletSprites);
			bursts[i] = new Actor(burstSprites);
		}
		// Настройка габаритов игрока.
		setOffsets(20, 0, 7, 7);
	}
	
	public void reset(int x, int y) {
		// Сброс игрока.
		activate();
		super.x = x;
		this.y = y;
		
		dir = 2;
		// Frame 9 matches dir 2, as update sets 9 + frame for that direction.
		super.frameIndex = 9;
		lastMove = 0;
		clearShots();

		frame = 0;
		spreadShots = 0;
		bombing = false;
		
		invulnerableTimer = 40;
	}

	// Отрисовка игрока.
	public void paint(Graphics g, int x, int y) {
		if(!visible) return;

		// Frames 3..5 reuse frames 0..2 transformed; 6 and up read frameIndex - 3, so death frame
		// 12 needs frames[9].
		switch(super.frameIndex) {
			case 0:
			case 1:
			case 2:
				// Если игрок смотрит влево.
				super.frames[super.frameIndex].draw(g, super.x + x, this.y + y);
			break;
			case 3:
			case 4:
			case 5:
				// Если игрок смотрит вправо: те же кадры, но отражённые.
				super.frames[super.frameIndex - 3].drawTransformed(g, super.x + x, this.y + y, DirectGraphics.FLIP_HORIZONTAL);
			break;
			default:
				// Если игрок движется вверх или вниз либо погиб.
				super.frames[super.frameIndex - 3].draw(g, super.x + x, this.y + y);
			break;
		}
	}

	public void paintShots(Graphics g, int x, int y) {
		// Отрисовка текущих выстрелов игрока.
		int i = 9;
		while(i-- != 0) shots[i].paint(g, x, y);
		i = 9;
		while(i-- != 0) bursts[i].paint(g, x, y);
	}

	public void paintShadow(Graphics g, int x, int y) {
		if(!visible) return;
		
		// Отрисовка тени под игроком.
		world.drawShadow(g, super.x + x + 1, this.y + y - 3, super.width, super.height);
	}

	public void setOffsets(int top, int bottom, int left, int right) {
		// Offsets are given doubled and halved: (20, 0, 7, 7) stores 10, 0, 3, 3.
		super.setOffsets(top >> 1, bottom >> 1, left >> 1, right >> 1);
	}

	public void update(int keys) {
		// Keys are matched by exact value, so a combination moves nothing. frameIndex is direction
		// base plus frame 0..2.
		switch(keys) {
			case 2:
				turn(1);
				super.frameIndex = 6 + frame;
				break;
			case 4:
				turn(2);
				super.frameIndex = 9 + frame;
				break;
			case 8:
				turn(4);
				super.frameIndex = 0 + frame;
				break;
			case 16:
				turn(8);
				super.frameIndex = 3 + frame;
				break;
			case 64:
				core.showPauseMenu();
				break;
		}

		updateShots();
		checkHits();
		
		if(bombing) {
			int count = 0;
			int i = world.enemies.length;
			while(i-- != 0) {
				Ghost ghost = world.enemies[i];
				
				// Если призрак мёртв или является гигантом, то пропустить.
				if(!ghost.active || ghost.kind == 3) continue;
				
				int px = centerX();
				int py = centerY();

				// The area is a cross, not a box: a ghost within halfWidth horizontally or within
				// halfHeight vertically is hit. The multiplier grows per ghost, so the third ghost
				// with speed 2 adds 6.
				if(Math.abs(ghost.x - px) < core.halfWidth || Math.abs(ghost.y - py) < core.halfHeight) {
					// Бомба взрывает противников и увеличивает балл.
					ghost.dirBase += 4;
					ghost.onHit(true);
					count++;
					score += ghost.getSpeed() * count;
				}
			}
			
			bombing = false;
		} else if(core.wasKeyPressed(8)) {
			// Выстрел.
			fireShot(0);
			
			// Each press while spreadShots is positive fires a triple volley; the pickup sets 40
			// volleys.
			if(spreadShots > 0) {
				spreadShots--;
				fireShot(3);
				fireShot(-3);
			}
			
			// Keys are cleared so one press fires once.
			core.clearKeys();
		}
		
		if(invulnerableTimer > 0) {
			// Таймер неуязвимости игрока после респауна (мигание).
			invulnerableTimer--;
			// Bit 4 of the timer toggles visibility every four ticks over 40 ticks. Ghost contact
			// is not checked meanwhile.
			visible = (invulnerableTimer & 4) == 0;	
		} else {
			// Проверка столкновений с призраками.
			if(!LevelScene.invincible && !bombing) checkGhostContact();
		}
		
		if(world.powerup.visible && overlaps(world.powerup)) {
			world.powerup.visible = false;
			world.spawnParticle(world.powerup.x, world.powerup.y);
			
			// Подбор усилителя.
			if(world.powerup.frameIndex == 0) {
				// Временный режим стрельбы.
				spreadShots = 40;
			} else {
				// Бомба.
				core.vibrate(250);
				bombing = true;
			}
		}
	}
	
	/**
	 * Moves one pixel and reverts on a wall or solid tile. frame advances only on a successful
	 * move.
	 */
	private void turn(int newDir) {
		// Поворот и перемещение игрока.
		dir = newDir;
		int speed = 1;
		int lastX = super.x;
		int lastY = this.y;
		
		switch(dir) {
			case 4:
				super.x -= speed;
				break;

			case 8:
				super.x += speed;
				break;

			case 1:
				y -= speed;
				break;

			case 2:
				y += speed;
				break;
		}

		// Отменить движение при коллизии с препятствием или стеной.
		if(hitsWall() || world.findCollidingSolid(this) != -1) {
			super.x = lastX;
			this.y = lastY;
		} else {
			frame++;

			if(frame >= 3) frame = 0;
			int index = world.findCollidingPickup(this);
		
			// Подбор объекта с карты.
			if(index != -1) {
				core.playSound((short)4);
				
				world.map.pickups[index].visible = false;
				world.pieCount++;
			
				world.spawnParticle(world.map.pickups[index].x, world.map.pickups[index].y);
			}
		}
	}

	/**
	 * Goal centres the sprite in a 12-pixel cell; col gives x, row gives y. Width 10 at col 3
	 * gives 37. Moves one pixel per call, x before y, and returns true once within 2 pixels on
	 * both axes.
	 */
	public boolean steerTo(int col, int row) {
		int goalX = (col * 12) + ((12 - super.width) >> 1);
		int goalY = (row * 12) + ((12 - super.height) >> 1);

		if(Math.abs(super.x - goalX) <= 2 && Math.abs(y - goalY) <= 2) return true;

		if(goalX - super.x > 1) {
			super.x++;
			super.frameIndex = 3 + frame;
		} else if(goalX - super.x < -1) {
			super.x--;
			super.frameIndex = 0 + frame;
		} else if(goalY - y > 1) {
			y++;
			super.frameIndex = 9 + frame;
		} else if(goalY - y < -1) {
			y--;
			super.frameIndex = 6 + frame;
		}
		
		frame++;
		if(frame >= 3) frame = 0;

		return false;
	}

	public boolean hitsWall() {
		// A corner blocks when its point is not a marked tile.
		boolean colTopLeft = !world.isWalkableTile(super.x + super.offsetLeft, this.y + offsetTop);
		boolean colTopRight = !world.isWalkableTile(super.x + super.width - super.offsetRight, this.y + offsetTop);
		boolean colBottomLeft = !world.isWalkableTile(super.x + super.offsetLeft, this.y + super.height - super.offsetBottom);
		boolean colBottomRight = !world.isWalkableTile(super.x + super.width - super.offsetRight, this.y + super.height - super.offsetBottom);

		return colTopLeft || colTopRight || colBottomLeft || colBottomRight;
	}

	/**
	 * Drives the death sequence started by die(): frames step 0, 3, 6, 9 and each full cycle
	 * raises spinDelay. A step runs only once spinCooldown is no longer positive, so delays 0 and
	 * 1 step every call and delay 2 every second call. When spinDelay reaches 3 on frame 3, the
	 * sprite switches to frame 12.
	 */
	public void animate() {
		spinCooldown--;

		// Анимируем персонажа после его гибели.
		if(spinCooldown > 0) return;

		// Фрейм смерти?
		if(super.frameIndex == 12) {
			// Frame 12 is held for holdTimer steps; die() sets 10, so the outcome is decided on
			// the eleventh step.
			holdTimer--;

			if(holdTimer < 0) {
				// Если да и у игрока ещё есть жизни.
				if(LevelScene.lives > 1) {
					if(world.spawnedCount == 0 && !world.hasRemaining()) {
						LevelScene.lives--;
						world.timer = 30;
						world.state = 5;
						clearShots();
					} else {
						// Перезапуск игровой сцены, если ещё остались киллы или иное.
						world.startRound(true);
					}
				} else {
					// Если у игрока закончились жизни, закончить уровень.
					world.gameOver();
				}
			}

			return;
		}

		spinCooldown = spinDelay;
		int nextFrame = 0;

		if(spinDelay == 3 && super.frameIndex == 3) {
			super.frameIndex = 12;
		} else {
			nextFrame = super.frameIndex + 3;

			if(nextFrame < 12) {
				super.frameIndex += 3;
			} else {
				super.frameIndex = 0;
				// Скорость анимации уменьшается с каждым циклом.
				spinDelay++;
			}
		}
	}
	
	private void fireShot(int skew) {
		// Выстрелы персонажа.
		shotIndex--;
		if(shotIndex < 0) shotIndex = 8;
		
		Actor bullet = shots[shotIndex];

		// A shot moves before its life is checked, so life 12 gives 13 moves, 39 pixels at speed
		// 3.
		bullet.life = 12;
		// skew goes into both axes, then the facing axis is overwritten with ±3. The skew survives
		// as sideways drift: fireShot(3) facing left gives velX -3, velY 3.
		bullet.velX = bullet.velY = skew;
		bullet.visible = true;

		// Установка позиции выстрела в зависимости от направления персонажа.
		switch(dir) {
			case 4:
				bullet.velX = -3;
				bullet.x = super.x - bullet.width;
				bullet.y = this.y + (super.height >> 1);
			break;
			case 8:
				bullet.x = super.x + super.width;
				bullet.y = this.y + (super.height >> 1);
				bullet.velX = 3;
			break;
			case 1:
				bullet.x = super.x + (super.width >> 1);
				bullet.y = this.y - bullet.height;
				bullet.velY = -3;
			break;
			case 2:
				bullet.x = super.x + (super.width >> 1) - 2;
				bullet.y = this.y + super.height - 2;
				bullet.velY = 3;
			break;
		}
	}

	private void updateShots() {
		// Обновление выстрелов и следов от выстрелов.
		int i = 9;
		while(i-- != 0) {
			Actor impact = bursts[i];
			Actor bullet = shots[i];
			
			if(bullet.visible) {
				bullet.x += bullet.velX;
				bullet.y += bullet.velY;
				
				// Проверка, что выстрел находится в пределах карты.
				if(bullet.x > 0 && bullet.x < world.map.pixelWidth && bullet.y > 0 && bullet.y < world.map.pixelHeight) {
					if(!world.isMovableTile(bullet.x, bullet.y)) {
						// Если пуля столкнулась с препятствием.
						bullet.visible = false;
						
						// Спавн следа от выстрела.
						if(!impact.visible) {
							impact.visible = true;							
							impact.x = bullet.x;
							impact.y = bullet.y;
							impact.frameIndex = 0;
						}
					} else if(bullet.life > 0) {
						bullet.life--;
					} else {
						// Пуля исчезает, если время жизни истекло.
						bullet.visible = false;
					}
				}
			}
			
			// Анимация следа от выстрела.
			if(impact.visible) {
				// След исчезнет после одного прохода анимации.
				if(impact.nextFrame()) impact.visible = false;
			}
		}
	}

	private void checkGhostContact() {
		int i = world.enemies.length;
		// For behavior-0 ghosts offsetTop drops to a quarter (10 becomes 2), so the hitbox reaches
		// higher. It is restored per ghost and again after the loop, which covers the break paths.
		int initialOffset = offsetTop;
		
		while(i-- != 0) {
			Ghost ghost = world.enemies[i];
			
			// Для призраков с этим поведением верхнее смещение уменьшается.
			if(ghost.behavior == 0) offsetTop >>= 2;

			if(ghost.kind != 3) {
				// Проверка коллизии с обычным призраком, если tileTimer не больше 5.
				if(ghost.tileTimer <= 5 && ghost.active && overlaps(ghost)) {
					ghost.onHit(false);
					die();
					break;
				}
			} else if(ghost.active && overlaps(ghost)) {
				// Гигант — препятствие.
				die();
				break;
			}
			
			// Восстановить исходное значение смещения.
			offsetTop = initialOffset;
		}
	
		// Восстановить исходное значение смещения.
		offsetTop = initialOffset;
	}

	public void die() {
		core.playSound((short)2);
		
		core.vibrate(300);
		
		world.state = 2;
		holdTimer = 10;
		
		clearShots();

		// Resetting both restarts the death spin from its fastest rate.
		spinDelay = 0;
		spinCooldown = 0;
	}
	
	public void clearShots() {
		// Очистка всех пуль персонажа.
		int i = 9;
		while(i-- != 0) {
			shots[i].visible = false;
			bursts[i].visible = false;
		}
	}

	private void checkHits(){
		// Проверка коллизий с пулями.
		int combo = 1;
		int i = 9;
		while(i-- != 0) {
		  	if(bursts[i].life > 0) {  
		      	bursts[i].life--;
		      	combo++;
			}
		}

		i = 9;
		while(i-- != 0) {
			if(!shots[i].visible) continue;
			
			Actor impact = bursts[i];

			boolean collided = false;
			
			int index = world.findCollidingEnemy(shots[i]);
			
			if(index != -1) {
				if(world.enemies[index].kind == 3) {
					// Крошим гиганта.
					world.enemies[index].stepCountdown += 5;
					
					collided = true;
					
					// Показать след от выстрела по гиганту.
					if(!impact.visible) {
						impact.visible = true;
						impact.x = shots[i].x;
						impact.y = shots[i].y;
						impact.frameIndex = 0;
					}
				} else {
					// A ghost with tileTimer above 5 does not stop the shot, which flies on.
					if(world.enemies[index].tileTimer <= 5) {
						if(world.enemies[index].onHit(true)) {
							impact.life = 5;
							
							// Clearing here also hides the current shot, and the remaining loop
							// skips every slot.
							if(world.spawnedCount == 0) clearShots();
							
							int points = world.enemies[index].getSpeed() * combo;
							score += points;
						}
						collided = true;	
					}
				}
			} else {
				// Попадание в объект карты.
				if(world.findCollidingSolid(shots[i]) != -1) {
					if(!impact.visible) {
						impact.visible = true;	
						impact.x = shots[i].x;
						impact.y = shots[i].y;
						impact.frameIndex = 0;
					}
					
					collided = true;
				}				
			}
			
			if(collided) shots[i].visible = false;
		}
	}
}
