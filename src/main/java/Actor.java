import javax.microedition.lcdui.Graphics;

// Спрайт с позицией, скоростью, смещениями коллизии и анимацией.
public class Actor {
	public Sprite[] frames;
	public int x, y, velX, velY;
	public int frameIndex;
	public int width, height;
	public int offsetTop, offsetBottom, offsetLeft, offsetRight;
	public int savedOffsetTop, savedOffsetBottom, savedOffsetLeft, savedOffsetRight;
	public int life;
	public boolean visible;
	
	public Actor(Sprite[] frames) {
		setFrames(frames);
	}
	
	public void activate() {
		// Активация спрайта.
		visible = true;
	}
	
	public void setFrames(Sprite[] frames) {
		// Установка фреймов для спрайта.
		this.frames = frames;
		
		// A null array keeps the previous size and frame. Otherwise frames[0] sets the size and
		// the index returns to 0, so the array must not be empty.
		if(this.frames != null) {
			width = this.frames[0].width;
			height = this.frames[0].height;
			
			frameIndex = 0;
		}
	}
	
	public int centerX() {
		// Centric x-axis.
		return x + (width >> 1);
	}
	
	public int centerY() {
		// Centric y-axis.
		return y + (height >> 1);
	}
	
	public int getTop() {
		return y + offsetTop;
	}
	
	public void paint(Graphics g, int x, int y) {
		if(!visible) return;
		
		frames[frameIndex].draw(g, this.x + x, this.y + y);
	}
	
	public void setOffsets(int top, int bottom, int left, int right) {
		// Установка смещения от краёв спрайта.
		offsetTop = top;
		offsetBottom = bottom;
		offsetLeft = left;
		offsetRight = right;
	}
	
	public void saveOffsets() {
		// Сохранение установленных значений смещения.
		savedOffsetTop = offsetTop;
		savedOffsetBottom = offsetBottom;
		savedOffsetLeft = offsetLeft;
		savedOffsetRight = offsetRight;
	}
	
	public void restoreOffsets() {
		// Восстановление значений смещения, перезаписывая предыдущие.
		offsetTop = savedOffsetTop;
		offsetBottom = savedOffsetBottom;
		offsetLeft = savedOffsetLeft;
		offsetRight = savedOffsetRight;
	}
	
	/**
	 * Each side is inset by its offset; edges that only touch do not count as overlap.
	 */
	public boolean overlaps(Actor other) {
		// Проверка на касание с другим спрайтом.
		
		if(x + offsetLeft >= other.x + other.width - other.offsetRight) return false;
		if(x + width - offsetRight <= other.x + other.offsetLeft) return false;
		if(y + offsetTop >= other.y + other.height - other.offsetBottom) return false;
		if(y + height - offsetBottom <= other.y + other.offsetTop) return false;

		return true;
	}
	
	public boolean isOffscreen(int paintX, int paintY) {
		// Определение координат спрайта, если он находится за границей экрана.
		return x + width < paintX || x > paintX + GameCanvas.width || y + height < paintY || y > paintY + GameCanvas.height;
	}
	
	/**
	 * Returns true when wrapping from the last frame to 0; a one-frame sprite returns true every
	 * call.
	 */
	public boolean nextFrame() {
		// Переходим на следующий фрейм.
		if(frameIndex < frames.length - 1) {
			frameIndex++;
			return false;
		}
		
		frameIndex = 0;
		return true;
	}
}
