/*
 * Loads a stage's tile map and per-cell frame layer from packed resource files into static
 * row-major arrays, turns object cells into Enemy and Enemy3 actors on the game canvas, and draws
 * the visible part of both layers. setup must run its steps in order, because step 4 sizes the
 * actor arrays from counts made in step 2 and then drops the object arrays. Every per-cell array
 * is indexed x + y * mapWidth. A tile or frame value n draws mapImages[n - 1], and 0 draws
 * nothing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Per-cell arrays decoded by loadTiles from one packed int per cell. objectParam and
     * objectType are set to null after setup step 4.
     */
    public static boolean [] solid;
    public static boolean [] animated;
    public static byte [] tileKind;
    public static byte [] tileImage;    
    public static byte [] objectParam;
    public static byte [] objectType;
    public static boolean [] flipped;
    public static byte [] tileFrame;
    /**
     * spawnCount counts cells whose objectParam is 1 to 9, and objectCount counts cells with a
     * nonzero objectType. loadTiles resets and fills both, and setup step 4 sizes the actor arrays
     * from them.
     */
    public static byte spawnCount;
    public static int objectCount = 0;
    
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte tileWidth;
    public static byte tileHeight;

    public static Image [] mapImages = null;
    
    /**
     * step 1 loads the tile images, 2 the tile map of the stage,
     * 3 the tile frames of the stage, 4 creates the enemies and spawns.
     */
    public static void setup(int stage,int step) {
        switch (step) {
            case 1:
                // Loads 82 images, so tile ids run from 1 to 82. loadTiles turns any larger id
                // into 0.
                mapImages = new Image[82];
                for(int i = 0; i < 82; i++)
                    mapImages[i] = GameUtil.loadImage("/Resource/Map/"+(i+1)+".t");                
                break;

            case 2:
                loadTiles("/Resource/yb/gate"+stage+".yb3");
                break;
            case 3:
                loadTileFrames("/Resource/yb/gate"+stage+".yb5");
                break;
            case 4:
                {
                    GameCanvas canvas = Ninja.mc;
                    // objectCount counts every nonzero objectType, but only types 1 to 8 and 11
                    // fill a slot below. Slots for any other type stay null at the end of the
                    // array.
                    canvas.enemies = new Enemy[objectCount];
                    canvas.spawns = new Enemy3[spawnCount];

                    int actorIndex = 0; int spawnIndex = 0;
                    for (int i = 0; i < mapWidth*mapHeight; i++)
                    {
                        // Pixel position uses a fixed 24-pixel grid. For example, with mapWidth
                        // 50, cell 123 gives x = 23*24 = 552 and y = 2*24 = 48. The switch then
                        // shifts y by type to place each enemy relative to its cell.
                        int x = (i%mapWidth)*24;
                        int y = (i/mapWidth)*24;

                        byte param = objectParam[i];
                        byte type = objectType[i];

                        switch (type)
                    {
                        case 1:
                        case 11:
                            canvas.enemies[actorIndex++] = new Enemy(type, param, x, y - 46);
                            break;
                        case 2:
                        case 3:
                            canvas.enemies[actorIndex++] = new Enemy(type, param, x, y - 70);
                            break;
                        case 4:
                            canvas.enemies[actorIndex++] = new Enemy(type, param, x, y + 4);
                            break;
                        case 5:
                            canvas.enemies[actorIndex++] = new Enemy(type, param, x, y - 5);
                            break;
                        case 6:
                            canvas.enemies[actorIndex++] = new Enemy(type, param, x, y - 47);
                            break;
                        case 7:
                            canvas.enemies[actorIndex++] = new Enemy(type, param, x, y - 20);
                            break;
                        case 8:
                            if (canvas.stage==1)
                                canvas.enemies[actorIndex++] = new Enemy(type, param, x, y - 40);
                            else
                                canvas.enemies[actorIndex++] = new Enemy(type, param, x, y - 50);
                            break;
                    }

                        // Same 1..9 test as spawnCount in loadTiles. Widening this range would
                        // overrun spawns.
                        if (param > 0 && param < 10)
                        {
                            // A cell gets a spawn whenever its param is 1 to 9, whatever its type,
                            // so one cell can yield both an enemy and a spawn.
                            Enemy3 spawn = new Enemy3(param, 0, canvas.player);
                            spawn.x = x;
                            if (canvas.stage == 1 || canvas.stage==6)
                                spawn.y = y + 13;
                            else
                                spawn.y = y + 2;

                            canvas.spawns[spawnIndex++] = spawn;
                        }

                    }

                    // The object arrays are released once the actors exist. Step 2 must run again
                    // before another step 4.
                    objectType = null;
                    objectParam = null;
                break;
                }
            default:
                break;
        }
    }

    public static void loadTiles(String file) {

        InputStream dis = null;
        try {
            // The header has one skipped byte, then height, width, tile height and tile width.
            // Each is an unsigned byte cast to byte, so a value above 127 becomes negative.
            dis = new TileMap().getClass().getResourceAsStream(file);
            dis.read();
            mapHeight = (byte)dis.read();
            mapWidth = (byte)dis.read();
            tileHeight = (byte)dis.read();
            tileWidth = (byte)dis.read();
        } catch (Exception ex) {
            System.out.println(ex);
        }

        solid = new boolean[mapWidth * mapHeight];
        animated = new boolean[mapWidth * mapHeight];
        tileKind = new byte[mapWidth * mapHeight];
        tileImage = new byte[mapWidth * mapHeight];
        objectParam = new byte[mapWidth * mapHeight];
        objectType = new byte[mapWidth * mapHeight];
        objectCount = 0;
        spawnCount = 0;
        // The loop variable is a row-major cell index, not a row.
        for(int y=0; y < mapWidth * mapHeight; y++)
        {
            // each cell is a big-endian int packing flags, tile and object data
            int cell = 0;
            try {
                // Four reads build 32 bits, high byte first.
                cell = (dis.read() & 0xff) << 24;
                cell = cell | (dis.read() & 0xff) << 16;
                cell = cell | (dis.read() & 0xff) << 8;
                cell = cell | dis.read() & 0xff;
            } catch (Exception ex) {
                System.out.println(ex);
            }
            // Bit 31 marks solid, bits 28 to 30 mark animated if any is set, 27 to 23 hold
            // tileKind, 22 to 16 tileImage, 15 to 8 objectParam and 7 to 0 objectType. For
            // example, 0x80A30105 gives solid, not animated, kind 1, image 35, param 1 (a spawn)
            // and type 5.
            if (cell < 0) {
                solid[y] = true;
            } else {
                solid[y] = false;
            }
            animated[y] = ((byte)((cell & 0x70000000) >> 28)) > 0;
            tileKind[y] = (byte)((cell & 0x0F800000) >> 23);
            tileImage[y] = (byte)((cell & 0x007F0000) >> 16);
            // The mask allows 0 to 127. Ids past the 82 loaded images become 0, so drawTiles skips
            // them.
            if (tileImage[y] > 82)
                tileImage[y] = 0;
            // objectParam is signed, so raw values 128 to 255 read as negative and fail the spawn
            // test.
            objectParam[y] = (byte)((cell & 0x0000FF00) >> 8);
            objectType[y] = (byte)(cell & 0x000000FF);

            if (objectParam[y] > 0 && objectParam[y] < 10)
                spawnCount++;
            if (objectType[y] != 0)
                objectCount++;
        }
        try { dis.close(); } catch (Exception ex){System.out.println(ex);}

        System.gc();
    }

    public static void loadTileFrames(String file) {

        InputStream dis = null;
        int h = 0,w = 0;
        try {
            dis = (new TileMap()).getClass().getResourceAsStream(file);
            // This header holds height and width, then two unused bytes. The accessors index this
            // layer by mapWidth, so it is read as having the map's width.
            h = dis.read();
            w = dis.read();
            dis.read();
            dis.read();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        
        flipped = new boolean[h * w];
        tileFrame = new byte[h * w];

        byte cell = 0;
        for(int y=0; y < h * w; y++)
        {
            try {
                // If a read throws, cell keeps the previous cell's value.
                cell = (byte)dis.read();
            } catch (Exception ex) {
                System.out.println(ex);
            }

            // The low 7 bits pick the frame image, and the sign bit marks a mirrored draw. For
            // example, byte 0xB3 gives frame 51, flipped.
            tileFrame[y] = (byte)(cell & 0x7F);

            if (cell < 0)
                flipped[y] = true;
            else
                flipped[y] = false;
        }
        try { dis.close(); } catch (Exception ex){System.out.println(ex);}

        System.gc();
    }

    /**
     * The index is x + y * mapWidth with no range check, so x must be below mapWidth to land in
     * row y.
     */
    public static boolean isSolid(int x, int y) {
        return solid[(x + (y * mapWidth))];
    }

    public static boolean isAnimated(int x, int y) {
        return animated[(x + (y * mapWidth))];
    }

    public static byte getTileKind(int x, int y) {
        return tileKind[(x + (y * mapWidth))];
    }
    
    public static byte getTileImage(int x, int y) {
        return tileImage[(x + (y * mapWidth))];
    }

    private static byte getTileFrame(int x, int y) {
        return tileFrame[(x + (y * mapWidth))];
    }

    private static void setTileFrame(int x, int y, byte b) {
        tileFrame[(x + (y * mapWidth))] = b;
    }

    private static boolean isFlipped(int x, int y) {
        return flipped[(x + (y * mapWidth))];
    }

    /**
     * Holds the id of the tile drawTiles looked up last.
     */
    public static int tileId;
    /**
     * The window is 176 by 208 pixels from (mapX, mapY), and the loops cover every tile column and
     * row that touches it. For example, tileWidth 24 and mapX 100 give columns 4 to 11. Only the
     * upper map bounds are checked.
     */
    public static void drawTiles(Graphics g, int mapX, int mapY) {
        for(int x = mapX / tileWidth; x <= (mapX + 176) / tileWidth; x++ ){
            for(int y = mapY/tileHeight; y <= (mapY + 208) / tileHeight; y++){
            
                if(x<mapWidth && y<mapHeight)
                {
                    tileId = getTileImage(x, y);
                    if(tileId > 0) {
                        if(isAnimated(x, y)) {
                            // Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is TOP|LEFT. The
                            // animated bit therefore selects a mirrored draw of the image's 24 by
                            // 24 region.
                            g.drawRegion(mapImages[tileId-1], 0, 0, 24, 24, 2, (x * tileWidth) - mapX, (y * tileHeight) - mapY, 20);
                        } else {
                            g.drawImage(mapImages[tileId-1], (x * tileWidth) - mapX, (y * tileHeight) - mapY, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the frame layer over the same window as drawTiles. On each tick divisible by 5 it
     * swaps frames 47 with 51 and 48 with 52 in tileFrame itself, and leaves every other frame
     * value unchanged.
     */
    public static void drawAnimatedTiles(Graphics g, int mapX, int mapY) {
        for(int x = mapX / tileWidth; x <= (mapX + 176) / tileWidth; x++ ){
            for(int y = mapY/tileHeight; y <= (mapY + 208) / tileHeight; y++){
                byte img;
                if(x<mapWidth && y<mapHeight && (img = getTileFrame(x, y)) > 0) {
                    if(isFlipped(x, y)) {
                        g.drawRegion(mapImages[img-1], 0, 0, 24, 24, 2, (x * tileWidth) - mapX, (y * tileHeight) - mapY, 20);
                    } else {
                        g.drawImage(mapImages[img-1], (x * tileWidth) - mapX, (y * tileHeight) - mapY, 20);
                    }
                    // swap between the two frames every fifth tick
                    if(Ninja.mc.tick%5 == 0) {
                        // The swap runs after drawing, so this call shows the old frame and the
                        // partner frame appears on the next call.
                        switch(img){
                            case 47:
                                setTileFrame(x, y, (byte)51);
                                break;
                            case 48:
                                setTileFrame(x, y, (byte)52);
                                break;
                            case 51:
                                setTileFrame(x, y, (byte)47);
                                break;
                            case 52:
                                setTileFrame(x, y, (byte)48);
                                break;
                        }
                    }
                }
            }
        }
    }
}
