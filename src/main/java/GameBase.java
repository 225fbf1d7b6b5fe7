/*
 * The shared state and services of the engine, used statically by ScriptActor, Mover, Globals,
 * FontSource, TextLayout and SoundPlayer: the jar's resources and their readers, the loading
 * state, the frame (three off-screen layers that actors draw on, the newest finished one shown),
 * drawing in screen pixels, the tile map and camera, and the texts with their fonts.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameBase{

    // resources
    public static int imageMask = -1;

    // loading state
    public static boolean loading;
    public static byte progress;
    public static boolean progressDone;
    public static boolean ready;
    public static boolean pendingLoad;
    public static byte[] scratch;
    public static int pendingScene;

    // the frame
    public static boolean drawEnabled;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] callStack = new byte[96];
    public static int stackTop;
    public static int currentActor;
    public static Image sceneData; // the map under the actors, at the current scroll

    private static Image[] layers;
    private static Graphics layerGraphics;
    private static int shownSlot;
    private static boolean frameDone;
    private static int[] palette = new int[32];

    // drawing
    public static short colorRed;
    public static short colorGreen;
    public static short colorBlue;
    public static int transparentColor;
    public static byte displayMode;
    public static byte effectMode;

    // map and camera
    public static int cellW = 16;
    public static int cellH = 16;
    public static int mapStride;
    public static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] tiles;
    public static int tileCount;
    public static byte[] cellBytes;
    public static short[] cellShorts;
    public static boolean useByteCells;
    public static Image tileImage;
    public static Image overlayImage;
    public static Image bodyImage;
    public static int tileSheetCols;
    public static int bodySheetCols;
    public static int overlaySheetCols;
    public static int overlaySheetTiles;
    public static boolean useDefaultMap;
    public static boolean hasBody;
    public static boolean hasHead;
    public static boolean positioned;
    private static short[] bodyCells;
    private static int bodyStride;
    private static int bodyRows;
    public static boolean dirty;

    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int nowX;
    public static int nowY;
    public static int lastX;
    public static int lastY;
    public static int originX;
    public static int originY;
    public static int moveLimitX;
    public static int moveLimitY;
    public static int spawnMode;
    public static int pointerX;
    public static int pointerY;

    // texts and fonts
    public static byte[] textData;
    public static byte[] textChars;
    public static short[] textStarts;
    public static int[] textCache;
    public static TextLayout[] glyphLayouts;
    public static int letterSpacing;
    public static int widthBias;

    /**
     * Opens a resource of the jar; a missing one gives null.
     */
    public static InputStream openResource(String name){
        return GameBase.class.getResourceAsStream(name);
    }

    /**
     * Reads an unsigned 16-bit little-endian number, 0..65535.
     */
    public static int readInt(InputStream is) throws IOException{
        int lo = is.read();
        int hi = is.read();
        if(hi < 0){
            throw new IOException("end of stream");
        }
        return lo | (hi << 8);
    }

    /**
     * Reads a signed 16-bit little-endian number, such as a key code.
     */
    public static int readValue(InputStream is) throws IOException{
        return (short)readInt(is);
    }

    public static int readLength(InputStream is) throws IOException{
        return readInt(is);
    }

    public static void readBytes(InputStream is, byte[] buffer, int offset, int length) throws IOException{
        int n;
        while(length > 0){
            n = is.read(buffer, offset, length);
            if(n < 0){
                throw new IOException("end of stream");
            }
            offset += n;
            length -= n;
        }
    }

    /**
     * Loads an image; when second names another image, the two are loaded together as one,
     * second below name. A missing name gives null, a missing second the first alone.
     */
    public static Image loadImage(String name, String second){
        Image a;
        Image b;
        int[] rgb;
        int w;

        try{
            a = Image.createImage(name);
        }catch(Exception e){
            return null;
        }

        if(second == null){
            return a;
        }

        try{
            b = Image.createImage(second);
        }catch(Exception e){
            return a;
        }

        w = Math.max(a.getWidth(), b.getWidth());
        rgb = new int[w * (a.getHeight() + b.getHeight())];
        a.getRGB(rgb, 0, w, 0, 0, a.getWidth(), a.getHeight());
        b.getRGB(rgb, w * a.getHeight(), w, 0, 0, b.getWidth(), b.getHeight());
        return Image.createRGBImage(rgb, w, a.getHeight() + b.getHeight(), true);
    }

    /**
     * The start: the view takes the screen, the camera centres what it follows, the default map
     * stands until a level loads one, the layers are made, the texts are read, and frames begin
     * to update and draw.
     */
    public static void resetGame(){
        int i;

        useDefaultMap = true;
        mapStride = mapRows = mapWidth = mapHeight = 100;
        initMap();

        viewWidth = screenWidth;
        viewHeight = screenHeight;
        originX = (viewWidth >> 1) << 7;
        originY = (viewHeight >> 1) << 7;
        moveLimitX = viewWidth;
        moveLimitY = viewHeight;

        layers = new Image[3];
        for(i = 0; i < 3; i++){
            layers[i] = Image.createImage(screenWidth, screenHeight);
        }
        showLayer(1); // ScriptActor.initGame's first backSlot
        setPalette(0, 31);

        loadTextFile(ScriptActor.textFile);

        Globals.updating = true;
        drawEnabled = true;
    }

    /**
     * One frame of the game.
     */
    public static void updateFrame(){
        ScriptActor.updateActors();
        frameDone = true;
    }

    /**
     * Shows the newest finished frame; a paint with no new frame shows the same layer again.
     */
    public static void drawOverlay(Graphics g){
        ScriptActor.render(g, !frameDone);
        frameDone = false;
    }

    /**
     * Readies the layer to draw on: the map background, or the palette's first colour.
     */
    public static void beginFrame(){
        layerGraphics.setClip(0, 0, screenWidth, screenHeight);
        if((sceneData != null) && !useDefaultMap){
            layerGraphics.drawImage(sceneData, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        layerGraphics.setColor(palette[0]);
        layerGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Brings the map background to the current scroll: the map's cells from the tile sheet (the
     * overlay with the tile image below it, where there is one), the body's cells over them.
     */
    public static void commitFrame(){
        Graphics g;

        if(sceneData == null){
            return;
        }
        g = sceneData.getGraphics();
        g.setColor(palette[0]);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if(overlaySheetCols > 0){
            drawCells(g, overlayImage, overlaySheetCols, useByteCells ? null : cellShorts, cellBytes, mapStride, mapRows);
        }else{
            drawCells(g, tileImage, tileSheetCols, useByteCells ? null : cellShorts, cellBytes, mapStride, mapRows);
        }
        if(hasBody){
            drawCells(g, bodyImage, bodySheetCols, bodyCells, null, bodyStride, bodyRows);
        }
    }

    /**
     * Draws the visible cells of a stride by rows layer, shorts or else bytes; a cell is the index
     * of a cellW by cellH tile of sheet, cols tiles a row, and a negative one is empty.
     */
    private static void drawCells(Graphics g, Image sheet, int cols, short[] shorts, byte[] bytes, int stride, int rows){
        int count;
        int col;
        int row;
        int v;

        if((sheet == null) || (cols <= 0) || ((shorts == null) && (bytes == null))){
            return;
        }
        count = cols * (sheet.getHeight() / cellH);
        for(row = Math.max(0, scrollY / cellH); (row < rows) && ((row * cellH) < (scrollY + viewHeight)); row++){
            for(col = Math.max(0, scrollX / cellW); (col < stride) && ((col * cellW) < (scrollX + viewWidth)); col++){
                v = (shorts != null) ? shorts[col + (row * stride)] : bytes[col + (row * stride)];
                if((v >= 0) && (v < count)){
                    g.drawRegion(sheet, (v % cols) * cellW, (v / cols) * cellH, cellW, cellH, 0,
                            (col * cellW) - scrollX, (row * cellH) - scrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Picks the layer that actors draw on.
     */
    public static void showLayer(int slot){
        layerGraphics = layers[slot].getGraphics();
    }

    /**
     * Picks the layer that renderScene shows.
     */
    public static void selectLayer(int slot){
        shownSlot = slot;
    }

    /**
     * Puts the selected layer on the screen.
     */
    public static void renderScene(Graphics g, FontSource sheet){
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(layers[shownSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets palette entries first..last to a ramp from black to white; entry 0 is the colour under
     * the actors where no map is drawn.
     */
    public static void setPalette(int first, int last){
        int i;
        int v;
        for(i = first; i <= last; i++){
            v = (i * 255) / 31;
            palette[i] = (v << 16) | (v << 8) | v;
        }
    }

    /**
     * Makes the scene: the map background at the view's size, drawn at the current scroll.
     */
    public static void initScene(){
        sceneData = Image.createImage(viewWidth, viewHeight);
        commitFrame();
    }

    /**
     * Redraws the scene for a new level's map.
     */
    public static void reloadScene(){
        commitFrame();
    }

    /**
     * Counts the map's mapStride by mapRows cells; the default map gets empty cells, a map that
     * loadTileSheet has read keeps its own.
     */
    public static void initMap(){
        tileCount = mapStride * mapRows;
        if(useDefaultMap){
            tiles = new byte[tileCount];
            cellBytes = new byte[tileCount];
            cellShorts = new short[tileCount];
        }
    }

    /**
     * Reads the map file "/" + name + ".map", after x bytes that it skips: cellW and cellH bytes,
     * columns and rows (ints), a cell size byte (1 or 2), then the cells a row after another,
     * bytes or little-endian 16-bit values; kind 0, the background map, then has a kind byte a
     * cell (the tile under an actor), kind 1 is the body's layer, drawn with the body image.
     */
    public static boolean loadTileSheet(String name, int kind, int x){
        InputStream is = openResource("/" + name + ".map");
        int w;
        int h;
        int size;
        int i;
        short[] shorts;
        byte[] bytes;

        if(is == null){
            return false;
        }
        try{
            is.skip(x);
            cellW = is.read();
            cellH = is.read();
            w = readInt(is);
            h = readInt(is);
            size = is.read();
            shorts = new short[w * h];
            bytes = new byte[w * h];
            for(i = 0; i < (w * h); i++){
                shorts[i] = (short)((size == 1) ? (byte)is.read() : readValue(is));
                bytes[i] = (byte)shorts[i];
            }
            if(kind == 1){
                bodyCells = shorts;
                bodyStride = w;
                bodyRows = h;
            }else{
                tiles = new byte[w * h];
                readBytes(is, tiles, 0, w * h);
                useByteCells = (size == 1);
                cellShorts = shorts;
                cellBytes = bytes;
                mapStride = mapWidth = w;
                mapRows = mapHeight = h;
            }
            is.close();
        }catch(IOException e){
            return false;
        }
        return true;
    }

    /**
     * Moves the scroll toward the followed point nowX, nowY (1/128 pixel) less originX, originY,
     * kept on the map. spawnMode: 0 keeps the camera still, 1 follows on both axes, 2 only across,
     * 3 only up and down; with 4 added it moves a quarter of the way each time.
     */
    public static void updateCamera(){
        int mode = spawnMode & 3;
        int x = clamp((nowX - originX) >> 7, (mapWidth * cellW) - viewWidth);
        int y = clamp((nowY - originY) >> 7, (mapHeight * cellH) - viewHeight);
        int oldX = scrollX;
        int oldY = scrollY;

        if((mode == 1) || (mode == 2)){
            scrollX += ((spawnMode & 4) != 0) ? ((x - scrollX) / 4) : (x - scrollX);
        }
        if((mode == 1) || (mode == 3)){
            scrollY += ((spawnMode & 4) != 0) ? ((y - scrollY) / 4) : (y - scrollY);
        }
        if((scrollX != oldX) || (scrollY != oldY)){
            ScriptActor.cameraMoved = true;
        }
    }

    private static int clamp(int v, int max){
        return Math.max(0, Math.min(v, max));
    }

    // drawing, in screen pixels; screen tells an actor anchored to the screen rather than the map,
    // whose position ScriptActor.prepareDraw has already turned into screen pixels

    public static void drawFrame(boolean screen, int frame, int x, int y){
        ScriptActor.tileMap.paintFrame(layerGraphics, frame, x, y, false);
    }

    /**
     * Mode 7 fills the box, mode 6 outlines it, in the colour set by op 32.
     */
    public static void drawRegion(boolean screen, int mode, int x, int y, int w, int h){
        layerGraphics.setClip(0, 0, screenWidth, screenHeight);
        layerGraphics.setColor(colorRed, colorGreen, colorBlue);
        if(mode == 7){
            layerGraphics.fillRect(x, y, w, h);
            return;
        }
        layerGraphics.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawImageAt(boolean screen, int index, int x, int y){
        layerGraphics.setClip(0, 0, screenWidth, screenHeight);
        layerGraphics.drawImage(ScriptActor.images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Modes 3 and 4 draw text slot in font flags & 15, mode 5 the number slot >> 4 in font
     * slot & 15; flags & 16 draws the glyphs monospaced. Each '|'-separated line is aligned on its
     * own: hAlign 0 left, 1 centre, 2 right of x; vAlign 0 top, 1 middle, 2 bottom at y.
     */
    public static void drawCell(boolean screen, int mode, int x, int y, int hAlign, int vAlign, int slot, int flags){
        byte[] text;
        int start;
        int end;
        int font;
        int lineEnd;
        int width;
        TextLayout layout;

        font = flags & 15;
        if(mode == 5){
            font = slot & 15;
            text = Integer.toString(slot >> 4).getBytes();
            start = 0;
            end = text.length;
        }else{
            text = textChars;
            start = textStarts[slot];
            end = start + textLength(slot);
        }
        if((glyphLayouts == null) || (font >= glyphLayouts.length)){
            return;
        }
        layout = glyphLayouts[font];

        y -= (measure(layout, text, start, end, true) * vAlign) >> 1;
        while(start < end){
            for(lineEnd = start; (lineEnd < end) && (text[lineEnd] != '|'); lineEnd++){
            }
            if(lineEnd > start){
                // A monospaced line is aligned by the width it is drawn at, each glyph as wide as '0'.
                width = ((flags & 16) != 0) ? (lineEnd - start) * layout.charWidth('0') : layout.textWidth(text, start, lineEnd - start);
                layout.drawText(layerGraphics, text, start, lineEnd - start, x - ((width * hAlign) >> 1), y, (flags & 16) != 0);
            }
            y += layout.lineHeight();
            start = lineEnd + 1;
        }
    }

    /**
     * The width of the widest '|'-separated line of text[start..end), or with height set the
     * height of all its lines; a '|' at the end starts no line.
     */
    private static int measure(TextLayout layout, byte[] text, int start, int end, boolean height){
        int lines = 0;
        int widest = 0;
        int lineEnd;
        while(start < end){
            for(lineEnd = start; (lineEnd < end) && (text[lineEnd] != '|'); lineEnd++){
            }
            widest = Math.max(widest, layout.textWidth(text, start, lineEnd - start));
            lines++;
            start = lineEnd + 1;
        }
        return height ? lines * layout.lineHeight() : widest;
    }

    private static int measureText(TextLayout layout, int i, boolean height){
        return measure(layout, textChars, textStarts[i], textStarts[i] + textLength(i), height);
    }

    // texts: text i lies in textChars from textStarts[i] up to textStarts[i + 1], 0-terminated
    // when shorter

    /**
     * Reads a text file, one text a line; each text has room for its line or 32 characters,
     * whichever is longer, and a terminator.
     */
    public static void loadTextFile(String name){
        InputStream is = openResource(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int length;
        int n;
        int count = 0;
        int i;
        int j;
        int line;

        if(is == null){
            return;
        }
        try{
            while((n = is.read(buffer)) > 0){
                out.write(buffer, 0, n);
            }
            is.close();
        }catch(IOException e){
            return;
        }
        textData = out.toByteArray();
        length = textData.length;

        for(i = 0; i < length; i++){
            if(textData[i] == '\n'){
                count++;
            }
        }
        if((length > 0) && (textData[length - 1] != '\n')){
            count++;
        }

        textStarts = new short[count + 1];
        textCache = new int[count];
        textChars = new byte[length + (count * 33)];
        j = 0;
        line = 0;
        for(i = 0; line < count; line++){
            textStarts[line] = (short)j;
            textCache[line] = -1;
            n = j;
            for(; (i < length) && (textData[i] != '\n'); i++){
                if(textData[i] != '\r'){
                    textChars[j++] = textData[i];
                }
            }
            i++;
            j = Math.max(j, n + 32) + 1;
        }
        textStarts[count] = (short)j;
    }

    /**
     * Text i as a string, each byte the character of its value 0..255.
     */
    public static String getText(int i){
        char[] chars = new char[textLength(i)];
        for(int k = 0; k < chars.length; k++){
            chars[k] = (char)(textChars[textStarts[i] + k] & 255);
        }
        return new String(chars);
    }

    /**
     * Puts s in text i, cut to the text's room.
     */
    public static void setText(int i, String s){
        int start = textStarts[i];
        int room = textStarts[i + 1] - start;
        int n = Math.min(s.length(), room);
        int k;
        for(k = 0; k < n; k++){
            textChars[start + k] = (byte)s.charAt(k);
        }
        if(n < room){
            textChars[start + n] = 0;
        }
        textCache[i] = -1;
    }

    public static void setChar(int i, int pos, char ch){
        if((pos >= 0) && (pos < (textStarts[i + 1] - textStarts[i]))){
            textChars[textStarts[i] + pos] = (byte)ch;
            textCache[i] = -1;
        }
    }

    public static int textLength(int i){
        int n = textStarts[i];
        while((n < textStarts[i + 1]) && (textChars[n] != 0)){
            n++;
        }
        return n - textStarts[i];
    }

    /**
     * Tells (1) whether texts a and b side by side fit in width pixels in the given font, by
     * their widest lines; else 0.
     */
    public static int textTest(int font, int a, int b, int width){
        TextLayout layout = glyphLayouts[font];
        return (measureText(layout, a, false) + measureText(layout, b, false) <= width) ? 1 : 0;
    }

    /**
     * The width of text i in the first font, kept in textCache until the text changes.
     */
    public static int imageWidth(int i){
        if(textCache[i] < 0){
            textCache[i] = measureText(glyphLayouts[0], i, false);
        }
        return textCache[i];
    }

    public static int imageHeight(int i){
        return measureText(glyphLayouts[0], i, true);
    }

    /**
     * Before a sprite sheet rebuilds its fonts: the default spacing and bias, and no measure kept.
     */
    public static void resetGlyphs(){
        int i;
        letterSpacing = 1;
        widthBias = 0;
        for(i = 0; (textCache != null) && (i < textCache.length); i++){
            textCache[i] = -1;
        }
    }
}
