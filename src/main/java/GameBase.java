/*
 * The shared state and services of the engine, used statically by ScriptActor, Mover, Globals,
 * FontSource, TextLayout and SoundPlayer: the jar's resources and their readers, the loading
 * state, the frame (three off-screen layers that actors draw on, the newest finished one shown),
 * drawing in screen pixels, the tile map and camera, and the texts with their fonts.
 */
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
    public static byte[] sceneData;

    private static Image[] layers;
    private static Graphics layerGraphics;
    private static int drawSlot = 1; // ScriptActor.initGame's first backSlot
    private static int shownSlot;
    private static boolean frameDone;
    private static Image background;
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
        showLayer(drawSlot);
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
        if((background != null) && !useDefaultMap){
            layerGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        layerGraphics.setColor(palette[0]);
        layerGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Brings the map background to the current scroll.
     */
    public static void commitFrame(){
        Image sheet = (overlayImage != null) ? overlayImage : tileImage;
        int cols = (overlayImage != null) ? overlaySheetCols : tileSheetCols;
        int count;
        int col;
        int row;
        int v;
        Graphics g;

        if(background == null){
            background = Image.createImage(viewWidth, viewHeight);
        }
        g = background.getGraphics();
        g.setColor(palette[0]);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if((sheet == null) || (cols <= 0)){
            return;
        }

        count = cols * (sheet.getHeight() / cellH);
        for(row = scrollY / cellH; (row * cellH) < (scrollY + viewHeight); row++){
            for(col = scrollX / cellW; (col * cellW) < (scrollX + viewWidth); col++){
                if((row < 0) || (col < 0) || (row >= mapRows) || (col >= mapStride)){
                    continue;
                }
                v = useByteCells ? cellBytes[col + (row * mapStride)] : cellShorts[col + (row * mapStride)];
                if((v < 0) || (v >= count)){
                    continue;
                }
                g.drawRegion(sheet, (v % cols) * cellW, (v / cols) * cellH, cellW, cellH, 0,
                        (col * cellW) - scrollX, (row * cellH) - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Picks the layer that actors draw on.
     */
    public static void showLayer(int slot){
        drawSlot = slot;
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

    public static void initScene(){
        sceneData = new byte[0];
    }

    public static void reloadScene(){
    }

    /**
     * Makes the map's cells for mapStride by mapRows cells and counts them.
     */
    public static void initMap(){
        tileCount = mapStride * mapRows;
        tiles = new byte[tileCount];
        if(useByteCells){
            cellBytes = new byte[tileCount];
        }else{
            cellShorts = new short[tileCount];
        }
    }

    public static boolean loadTileSheet(String name, int kind, int x){
        return false;
    }

    public static void updateCamera(){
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

        y -= (measure(layout, text, start, end, false) * vAlign) >> 1;
        while(start < end){
            for(lineEnd = start; (lineEnd < end) && (text[lineEnd] != '|'); lineEnd++){
            }
            if(lineEnd > start){
                layout.drawText(layerGraphics, text, start, lineEnd - start,
                        x - ((layout.textWidth(text, start, lineEnd - start) * hAlign) >> 1), y, (flags & 16) != 0);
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

    // texts: text i lies in textChars from textStarts[i] up to textStarts[i + 1], 0-terminated
    // when shorter

    /**
     * Reads a text file, one text a line; each text has room for its line or 32 characters,
     * whichever is longer, and a terminator.
     */
    public static void loadTextFile(String name){
        InputStream is = openResource(name);
        byte[] buffer = new byte[4096];
        int length = 0;
        int n;
        int count = 0;
        int i;
        int j;
        int line;

        if(is == null){
            return;
        }
        try{
            while((n = is.read(buffer, length, buffer.length - length)) > 0){
                length += n;
                if(length == buffer.length){
                    byte[] more = new byte[length * 2];
                    System.arraycopy(buffer, 0, more, 0, length);
                    buffer = more;
                }
            }
            is.close();
        }catch(IOException e){
            return;
        }
        textData = new byte[length];
        System.arraycopy(buffer, 0, textData, 0, length);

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

    public static String getText(int i){
        return new String(textChars, textStarts[i], textLength(i));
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
        return (measure(layout, textChars, textStarts[a], textStarts[a] + textLength(a), false)
                + measure(layout, textChars, textStarts[b], textStarts[b] + textLength(b), false) <= width) ? 1 : 0;
    }

    /**
     * The width of text i in the first font, kept in textCache until the text changes.
     */
    public static int imageWidth(int i){
        if(textCache[i] < 0){
            textCache[i] = measure(glyphLayouts[0], textChars, textStarts[i], textStarts[i] + textLength(i), false);
        }
        return textCache[i];
    }

    public static int imageHeight(int i){
        return measure(glyphLayouts[0], textChars, textStarts[i], textStarts[i] + textLength(i), true);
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
