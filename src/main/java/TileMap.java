/*
 * Loads a level grid and its props from a binary resource, builds a tileset of rotated and flipped
 * tile variants, and draws the visible part of the map. The constructor must call load before
 * computing the pixel sizes, because cols and rows come from the file; loadTiles then cuts the
 * tileset. paint and paintSprites take a camera offset in pixels, and tileAt turns a pixel point
 * into the tile byte, which is also the index into tileset.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap {
  
  // Переменные для обработки тайлов.
  private Sprite[] tileset;
  public byte[][] tiles;
  
  public Actor[] solids;
  public Actor[] pickups;
  
  // Количество спрайтов в уровне.
  public int propCount;
  public int pickupCount;
  
  // Размеры видимой области в тайлах.
  public int viewCols;
  public int viewRows;
  
  // Параметры размера матрицы уровня.
  public int cols;
  public int rows;
  
  // Ширина и высота уровня в пикселях.
  public int pixelWidth;
  public int pixelHeight;
  
  private final int tileW;
  private final int tileH;
  
  public TileMap(LevelScene game, String image, String path, int width, int height, int tileW, int tileH){
    this.tileW = tileW;
    this.tileH = tileH;
    
    // One extra column and row cover the partly visible tile at each edge when scrolled: width 100
    // with tileW 12 gives 8 + 1 = 9 columns.
    viewCols = (width / this.tileW) + 1;
    viewRows = (height / this.tileH) + 1;
    
    load(path, game);
    loadTiles(image);
    
    pixelWidth = this.tileW * cols;
    pixelHeight = this.tileH * rows;
  }
  
  public void load(String path, LevelScene world) {
    ByteArrayInputStream is = new ByteArrayInputStream(GameCanvas.readResource(path));
	DataInputStream dis = new DataInputStream(is);
  
	try {
	  cols = dis.readInt();
	  rows = dis.readInt();

	  // The grid is column-major, tiles[col][row], so each readFully fills one whole column of
	  // rows bytes.
	  tiles = new byte[cols][rows];
	  
	  for(int col = 0; col < cols; col++) dis.readFully(tiles[col]);
	  
	  // A counted block of ints follows the grid; it is read and discarded only to reach the prop
	  // records.
	  int edgeCount = dis.readInt();
	  
	  for(int i = 0; i < edgeCount; i++) dis.readInt();
	  
	  propCount = dis.readInt();
		
	  Actor[] scenery = new Actor[propCount];
	  pickupCount = 0;
		
	  // Создание спрайтов объектов карты.
	  for(int i = 0; i < propCount; i++){
		byte type = dis.readByte();
		// Stored prop coordinates are halved on read: a stored 40 becomes 20.
		int scenX = dis.readShort() >> 1;
		int scenY = dis.readShort() >> 1;
		
		scenery[i] = new Actor(new Sprite[]{ world.getObjectSprite(type) });  
		scenery[i].x = scenX;
		scenery[i].y = scenY;
		scenery[i].activate();
		
		// Pickups are counted in this first pass so both arrays can be sized exactly before the
		// split.
		if(type == 2) pickupCount++;
	  }
		  
	  solids = new Actor[propCount - pickupCount];
	  pickups = new Actor[pickupCount];
		
	  int pickupIndex = 0;
	  int solidIndex = 0;
		
	  for(int i = 0; i < propCount; i++){
		// Разделяем объекты по их спрайту.
		if(scenery[i].frames[0] == world.objectSprites[2]){
		  pickups[pickupIndex++] = scenery[i];
		}else{
		  solids[solidIndex++] = scenery[i];
		}
	  }
		
	  // From here propCount holds the number of solids, which paintSprites uses as the loop bound
	  // for solids.
	  propCount -= pickupCount;
	  scenery = null;
	  dis.close();
	  System.gc();
	}catch (Exception e) { }
  }
  
  private void loadTiles(String path) {
	// Загрузка тайлсета и нарезка его под размер тайла.
	if(tileset == null) {
		Sprite[] split = (new Sprite(path)).split(tileW, tileH);
		// Slots 0 to 23 hold six source cells in four orientations each, and slots 24 to 28 hold
		// cells 6 to 10 unchanged.
		tileset = new Sprite[29];
		
		tileset[0] = split[0];
		tileset[1] = new Sprite(split[0], DirectGraphics.FLIP_HORIZONTAL);
		tileset[2] = new Sprite(split[0], DirectGraphics.ROTATE_180);
		tileset[3] = new Sprite(split[0], DirectGraphics.FLIP_VERTICAL);
		tileset[4] = split[1];
		tileset[5] = new Sprite(split[1], DirectGraphics.FLIP_HORIZONTAL);
		tileset[6] = new Sprite(split[1], DirectGraphics.FLIP_VERTICAL);
		tileset[7] = new Sprite(split[1], DirectGraphics.ROTATE_180);
		tileset[8] = split[2];
		tileset[9] = new Sprite(split[2], DirectGraphics.ROTATE_270);
		tileset[10] = new Sprite(split[2], DirectGraphics.FLIP_HORIZONTAL);
		tileset[11] = new Sprite(split[2], DirectGraphics.ROTATE_90);
		tileset[12] = split[3];
		tileset[13] = split[4];
		
		tileset[14] = new Sprite(split[3], DirectGraphics.FLIP_VERTICAL);
		tileset[15] = new Sprite(split[4], DirectGraphics.FLIP_VERTICAL);
		tileset[16] = new Sprite(split[3], DirectGraphics.ROTATE_270);
		tileset[17] = new Sprite(split[4], DirectGraphics.ROTATE_270);
		tileset[18] = new Sprite(split[3], DirectGraphics.ROTATE_90);
		tileset[19] = new Sprite(split[4], DirectGraphics.ROTATE_90);
		tileset[20] = new Sprite(split[5], DirectGraphics.ROTATE_270);
		tileset[21] = new Sprite(split[5], DirectGraphics.FLIP_HORIZONTAL);
		tileset[22] = new Sprite(split[5], DirectGraphics.ROTATE_90);
		tileset[23] = split[5];
		tileset[24] = split[6];
		tileset[25] = split[7];
		tileset[26] = split[8];
		tileset[27] = split[9];
		tileset[28] = split[10];
	}
  }
    
  public void paint(Graphics g, int x, int y) {
    // Начальные координаты отрисовки.
    int startCol = x / tileW;
    int startRow = y / tileH;
    
    // Конечные координаты отрисовки.
    int endCol = startCol + viewCols;
    int endRow = startRow + viewRows;
      
    // The end indices are clamped to the last column and row because both loops below include
    // their end value.
    if(endCol >= cols) endCol = cols - 1;
    if(endRow >= rows) endRow = rows - 1;
      
    int drawX, drawY;
    // The first tile starts partly off screen by the remainder: x 30 with tileW 12 gives startCol
    // 2 and drawX -6.
    int xShift = -(x % tileW);
    int yShift = -(y % tileH);
    int tile;
	byte[] tilesCol;
      
    // Отрисовка тайлов на экране.
    drawX = xShift;
	
    for(int col = startCol; col <= endCol; col++) {
	  tilesCol = tiles[col];
	  drawY = yShift;
      
	  for(int row = startRow; row <= endRow; row++) {
        tile = tilesCol[row];
        tileset[tile].drawOpaque(g, drawX, drawY);
		drawY += tileH;
	  }
	
	  drawX += tileW;
	}
  }
  
  public void paintSprites(Graphics g, int x, int y){
    int i = propCount;
    
    // Рисуем статичные спрайты.
    while(i-- != 0) solids[i].paint(g, -x, -y);
    i = pickupCount;
    // Рисуем собираемые объекты.
    while(i-- != 0) pickups[i].paint(g, -x, -y);
  }
  
  public int tileAt(int pointX, int pointY){
	// Integer division maps a pixel to its cell: pointX 25 with tileW 12 reads column 2.
	return tiles[pointX / tileW][pointY / tileH];
  }
}
