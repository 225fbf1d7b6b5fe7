/*
 * Runs a per-actor bytecode interpreter. Each ScriptActor keeps its own program counter, flag,
 * position and local registers, while all actors share one code array read from a packed resource.
 * Each frame updateActors walks a shared queue of actor indices and complemented mover indices,
 * culls actors outside the view, runs execute until each actor yields, then partly bubble-sorts
 * the queue by depth and rotates the display slots. Bits in each opcode choose whether operands
 * are literals or registers; registers map onto globals, the actor's own locals and the last
 * spawned actor's locals. loadLevel reloads the script and assets unless their name hashes match,
 * and loadSave and saveRecords keep progress in one record.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class ScriptActor extends GameBase{

    /**
     * Image table sized by extended opcode 134 from a script operand. Opcode 136 loads into it and
     * opcode 138 draws from it, both at slot imageIndex.
     */
    public static Image[] images = null;
    /**
     * Slot of images used by extended opcodes 136 (load) and 138 (draw).
     */
    public static int imageIndex;

    /**
     * Opcode being decoded by execute. It is static, so it is only meaningful during the current
     * decode step.
     */
    private static short opcode;
    /**
     * Operand mode bit mask. Each read*Operand call takes the low bit (1 means the operand byte is
     * a register index) and then shifts right by one. A value of -1 keeps every bit set under the
     * arithmetic shift, so every operand resolves; 0 makes every operand literal.
     */
    private static int  paramMode;

    // script
    public static byte[] code;

    // actor

    public static int actorCount;
    /**
     * Actor slots, where index 0 is the main actor. A null slot is free and is reused by
     * spawnActor before the array grows past actorCount.
     */
    public static ScriptActor[] actors;
    /**
     * Number of live entries at the front of queue; updateActors iterates only up to this count.
     */
    public static int queueSize;
    /**
     * Mover i is stored as ~i, so mover 0 appears as -1 and mover 3 as -4. The value -9999 marks a
     * reserved placeholder that updateActors skips.
     */
    public static short[] queue; // actor indices, negative values are movers
    /**
     * Caps how many bubble-sort passes updateActors makes this frame. Opcode 49 sets it to 1000,
     * extended opcode 73 adds to it, and anything above 99 becomes 9999 so that sorting runs until
     * the queue is ordered.
     */
    public static short stepCount;
    /**
     * Current position of the update loop. It is static so queueActor can step it back when it
     * removes an entry ahead of the loop, which keeps the loop from skipping an entry.
     */
    public static int queueIndex;

    /**
     * Frame geometry source. updateBounds asks it for per-frame offsets and sizes, and render
     * passes it to renderScene. loadLevel replaces it only when the map or text file name changes.
     */
    public static FontSource tileMap;
    /**
     * Up to 64 movers created by extended opcode 125. A null entry is a free slot, and the queue
     * refers to these entries through complemented indices.
     */
    public static Mover[] movers;
    public static int moverCount;

    /**
     * Set by loadLevel. The next extended opcode 15 in spawn mode 1 or 5 then snaps the scroll to
     * the actor at once and flags cameraMoved; updateActors clears it when it commits a frame.
     */
    private static boolean needsRefresh;
    /**
     * Text resource name. Extended opcode 124 replaces and loads it, and loadLevel keeps its hash
     * in lastHashes[9] to decide whether the map must be rebuilt.
     */
    public static String textFile = "text.txt";

    /**
     * Asset names set by script opcodes and consumed by loadLevel. For several of them the value
     * "*" means no asset.
     */
    public static String tileImageName;
    public static String overlayImageName;
    public static String mapFileName;
    public static String backgroundName;
    public static String animationName;
    public static String bodyImageName;
    public static String headImageName;

    /**
     * Hashes of the asset names loaded last, with -1 meaning none. Slot 0 is the tile image, 1 the
     * overlay, 2 the map file, 5 the body, 6 the head, 8 the sheet and 9 the text file. Slot 7
     * holds the script id itself. Matching hashes let loadLevel skip a reload.
     */
    public static int[] lastHashes;
    /**
     * Per-actor cell size copied from cellW and cellH when the actor is built. It is the divisor
     * in all fixed-point and cell conversions for this actor.
     */
    public short tileWidth;
    public short tileHeight;

    /**
     * Three display slot indices. updateActors swaps front and back each frame, and render swaps
     * spare and front when called with front false.
     */
    public static int frontSlot;
    public static int backSlot;
    public static int spareSlot;

    /**
     * First two bytes of the script resource, read by every loadScript call.
     */
    public static byte fileVersion;
    public static byte fileFlags;
    
    /**
     * Global registers. Register indices 0 to 59 map to entries 0 to 59, and indices 120 to 127
     * map to entries 58 to 65, so registers 120 and 121 share storage with 58 and 59.
     */
    public static int[] variables = new int[60 + 6];
    /**
     * Persistent script data. Extended opcodes 2 and 3 write and read little-endian 16-bit words
     * at word index times 2, and saveRecords stores all 2000 bytes.
     */
    public static byte[] saveBuffer = new byte[2000];

    public static Random random = new Random();
    /**
     * Cleared at the start of each frame and set by extended opcodes 15 and 180. It triggers
     * commitFrame when a tile map is in use.
     */
    public static boolean cameraMoved;

    /**
     * Set by extended opcode 50. Texts saveStartIndex through saveStartIndex + saveRecordCount - 1
     * are stored in 10-byte slots after the save buffer, and loading reads back that same count.
     */
    private static int saveStartIndex = 0;
    private static int saveRecordCount = 0;
    public static short frameTick;
    /**
     * Board driven only through extended opcode 163. Sub-command 0 rebuilds it and sub-command 1
     * sets it to null.
     */
    private static PhysicsBoard board = new PhysicsBoard();

    /**
     * When true, updateActors clears this actor's slot instead of running it.
     */
    public boolean finished;
    /**
     * Offset into the shared code array. Each actor has its own, so many actors can run different
     * parts of one script.
     */
    public int pc;
    private int lastFrame;
    /**
     * Loop label: opcode 22 stores the current pc and opcode 13 jumps back to it.
     */
    private int labelPc;
    /**
     * Condition and result register. Comparisons set it to 0 or 1, arithmetic opcodes also leave
     * their result here, and branches compare against it.
     */
    private int flag;
    /**
     * Animation state used by advanceAnimation: animOffset is the frame offset of the current
     * cell, and animRemaining counts the calls left before it advances.
     */
    private short animOffset;
    private byte animRemaining;
    /**
     * Set by prepareDraw to 1 only when the last draw passed culling; extended opcode 75 copies it
     * into flag.
     */
    private byte visible;
    /**
     * Zero means world coordinates, which are culled against and shifted by the scroll. Nonzero
     * means a screen position offset by anchorX and anchorY, with no culling.
     */
    private byte worldSpace;

    /**
     * -1 disables view culling in updateActors. A positive value widens the culling margin by that
     * many cells on every side.
     */
    public byte layer;
    private short lastAnim;
    /**
     * Last branch or call destination. pushCall uses it as the entry point of the called routine.
     */
    private int jumpTarget;
    /**
     * Frame drawn last, or -1 when the actor has been repositioned and not yet drawn; -1 also
     * exempts it from culling.
     */
    private short frameIndex;
    public short worldX;
    public short worldY;
    /**
     * Depth bias added to worldY when the queue is sorted. Opcodes write it as a value shifted
     * left by 16, which puts each value in its own depth band.
     */
    public int   spawnValue;
    public short boundLeft;
    public short boundRight;
    public short boundTop;
    public short boundBottom;
    private short drawX;
    private short drawY;
    /**
     * Position in fixed point with 7 fractional bits: worldX equals subpixelX >> 7.
     */
    public int subpixelX;
    public int subpixelY;
    /**
     * Tile under the actor, and the tile in the row below once the actor reaches the last pixel
     * row of its cell. updateTile sets both.
     */
    private short tileNext;
    private short tileCurrent;
    /**
     * Pixel offset inside cell (cellX, cellY). moveBy keeps it within 0 to tileWidth - 1 by
     * carrying into the cell.
     */
    private short offsetX;
    private short offsetY;
    private short cellX;
    private short cellY;
    /**
     * Per-actor registers addressed by register indices from 60 up, at index minus 60.
     */
    private int[] localVars = new int[29];
    /**
     * Last actor spawned by this actor, or a complemented mover index after extended opcode 125.
     * Registers 128 and up address its locals.
     */
    private short targetIndex;
    private short parentIndex;
    public short actorId;
    private boolean reversed;
    /**
     * Origin used by screen-space actors. It is added to the position when drawing and subtracted
     * in setPosition and in pointer conversion.
     */
    private short anchorX;
    private short anchorY;

    /**
     * Builds a single actor at pc 0 and loads script 0, then sets up the real actor table and
     * queue. Filling lastHashes with -1 makes the first loadLevel load every asset. Slots 0, 1 and
     * 2 become the front, back and spare display slots.
     */
    public static boolean initGame(String otherData){
        int i;
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, (short)0);
        loadScript(0,0);
        
        scrollX = 0;
        scrollY = 0;
        
        resetActors();
        
        lastHashes = new int[10];
        for(i = 0; i < 10; i++){
            lastHashes[i] = -1;
        } 
        
        resetGame();
        
        frontSlot = 0;
        backSlot = 1;
        spareSlot = 2;

        CGame.initialized = true;

        return true;
    }

    /**
     * Reads script number id from the packed resource. After two header bytes comes a table of
     * 3-byte little-endian offsets, one per id. Each chunk starts with a length, then one skipped
     * byte, then the code bytes. Returns false on an I/O error, leaving code as it was.
     */
    public static boolean loadScript(int id, int param){
        int length;
        int chunkOffset;
        
        InputStream is = openResource("/allscripts1.bin");
        try{
            fileVersion = (byte)is.read();
            fileFlags = (byte)is.read();

            is.skip(id * 3);
            
            // offset of the script chunk, stored as 3 bytes in the index table
            chunkOffset = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8) | ((is.read() & 0xFF) << 16);
            // At this point the stream sits at 2 + id*3 + 3, so the skip lands at chunkOffset + 2;
            // offsets count from just after the header. For id 2 and offset 100: after the header,
            // the skip of 6 and the 3-byte read, the position is 11; skipping 91 reaches 102.
            is.skip(chunkOffset - 3 - (id * 3));

            reportProgress(10);
            
            // The length prefix is parsed by readLength, and the single byte that follows it is
            // not part of the code.
            length = readLength(is);
            is.skip(1);
            code = new byte[length];
            readBytes(is, code, 0, length);
            
            is.close();
            is = null;
        }catch(IOException ioex) {
            // load failed
            try{
                is.close();
            }catch(IOException unused){
                // ignored
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Starts a fresh actor table holding only the main actor at pc 0, which is also the only queue
     * entry. The queue's 164 entries match 100 actor slots plus 64 movers.
     */
    public static void resetActors(){

        moverCount = 0;
        movers = new Mover[64];
        
        queue = new short[164];
        queueSize = 1;
        
        actorCount = 1;
        actors = new ScriptActor[100];
        actors[0] = new ScriptActor(0, (short)0);
        queue[0] = 0;
    }

    /**
     * Does nothing until ready is set. Otherwise it stores the percentage, forces a synchronous
     * repaint and sleeps 10 ms, so the progress shows during blocking loads on the same thread.
     */
    public static void reportProgress(int p){
        if(ready == false){
            return;
        }
        
        progress = (byte)p;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();

        try{
            Thread.sleep(10);
        }catch(InterruptedException e){
            // ignored
        }
    }

    // loads a level script together with its map, images and tiles
    public void loadLevel(int script, int param){
    	
        int newMapHash;
        int newMapTextHash;
        int newTileHash;
        int newOverlayHash;
        int newBackgroundHash;
        int newSheetHash;
        int newBodyHash;
        int newHeadHash;
        int flags;
        String imageFile;

        // Loading runs in a fixed order: script, map and text, body and head images, tile image,
        // tile sheet or default map, overlay, then scene, before resetActors builds a fresh table.
        // Each asset is reloaded only when its name hash differs from lastHashes.
        useDefaultMap = false;
        loading = true;

        reportProgress(0);

        reportProgress(5);

        // main script
        if(loadScript(script, 0) == false){
            // On failure the old code and actors stay as they were and loading is cleared.
            loading = false;
            return; // failed
        }
        
        // This slot holds the raw script id, not a hash.
        lastHashes[7] = script;
        
        reportProgress(20);

        // The actor table shrinks to one placeholder and the queue is dropped while assets load;
        // resetActors rebuilds both at the end.
        Globals.gameState = 2;
        actorCount = 0;
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, (short)0);

        queue = null;
        
        if(mapFileName != null){
            newMapHash = mapFileName.hashCode();
            newMapTextHash = textFile.hashCode();
            // When both the map name and the text name are unchanged, only the map images reload.
            // Otherwise a new FontSource is built, told whether the map name itself matched, and
            // the text file is reloaded if text is already present.
            if((newMapHash == lastHashes[2]) && (newMapTextHash == lastHashes[9])){
                tileMap.loadImages();
            }else{
                // new map file
                tileMap = null;
                tileMap = new FontSource(mapFileName, (newMapHash == lastHashes[2]));
                
                reportProgress(40);
                
                // reload text file
                if((textData != null) && (textData.length > 0)){
                    loadTextFile(textFile);
                }
                
                lastHashes[2] = newMapHash;
                lastHashes[9] = newMapTextHash;
            }
        }
        
        reportProgress(80);
        
        // Makes the next camera update snap the scroll straight to the actor.
        needsRefresh = true;
        // The head hash stays -1 when there is no head or it is "*". The body image reloads when
        // either the body or head hash differs. The animation sheet loads every time a body is
        // present.
        if(hasBody){
            newBodyHash = bodyImageName.hashCode();
            newHeadHash = -1;
            if((headImageName != null) && (headImageName.equals("*") == false)){
                newHeadHash = headImageName.hashCode();
            }
            
            if((newBodyHash != lastHashes[5]) || (newHeadHash != lastHashes[6])){
                bodyImage = loadImage("/" + bodyImageName + ".png", hasHead ? ("/" + headImageName + ".png") : null);
            }
            lastHashes[5] = newBodyHash;
            lastHashes[6] = newHeadHash;
            
            loadTileSheet(animationName, 1, 0);
        }else{
            bodyImage = null;
            lastHashes[5] = -1;
            lastHashes[6] = -1;
        }
        
        reportProgress(85);

        newTileHash = -1;
        newOverlayHash = -1;
        newBackgroundHash = -1;
        newSheetHash = -1;
        imageFile = null;
        // A background name other than "*" wins; otherwise the tile image name is used as the
        // sheet source.
        if((backgroundName != null) && (backgroundName.equals("*") == false)){
            imageFile = backgroundName;
        }else{
            // tile image file replaces
            imageFile = tileImageName;
        }

        // With no tile image name, or "*", the level uses the default 100 by 100 map with 16-pixel
        // cells.
        if((tileImageName != null) && (tileImageName.equals("*") == false)){
            newTileHash = tileImageName.hashCode();
            useDefaultMap = false;
        }else{
            useDefaultMap = true;
        }
        
        if(overlayImageName != null){
            newOverlayHash = overlayImageName.hashCode();
        }
        
        if(imageFile != null){
            newBackgroundHash = imageFile.hashCode();
        }
        
        flags = 0;
        // newSheetHash is always -1 here, so only a tile name change or a nonzero slot 8 triggers
        // a reload. flags = 1 records the change and forces the overlay to reload below.
        if((newTileHash != lastHashes[0]) || (newSheetHash != lastHashes[8])){
            tileImage = null;
            if(useDefaultMap == false){
                tileImage = loadImage("/" + tileImageName + ".png", null);
            }
            
            lastHashes[0] = newTileHash;
            lastHashes[8] = newSheetHash;
            flags = 1;
        }
        
        reportProgress(90);

        if(useDefaultMap == false){
            // Columns are image width over cell width; for example a 160-pixel sheet with 16-pixel
            // cells gives 10 columns.
            if(loadTileSheet(imageFile, 0, 0)){
                // loaded tile sheet
                initMap();
                
                tileSheetCols = tileImage.getWidth() / cellW;
                if(hasBody){
                    bodySheetCols = bodyImage.getWidth() / cellW;
                }
            }
        }else{
            // no tiles
            cellW = 16;
            cellH = 16;
            mapStride = 100;
            mapRows = 100;
            mapWidth = 100;
            mapHeight = 100;
            initMap();
        }
        
        if((overlayImageName == null) || (overlayImageName.equals("*") == true)){
            // no overlay at all
            overlaySheetCols = 0;
            overlaySheetTiles = 0;
        }else{
            // Overlay columns come from width / cellW and tiles from columns * height / cellH. A
            // 64 by 48 overlay with 16-pixel cells gives 4 columns and 12 tiles.
            if((newOverlayHash != lastHashes[1]) || (flags != 0)){
                imageFile = null;
                if((tileImageName != null) && (tileImageName.equals("*") == false)){
                    imageFile = "/" + tileImageName + ".png";
                }
                // The tile image path, when there is one, is passed as the second image argument.
                overlayImage = loadImage("/" + overlayImageName + ".png", imageFile);
                overlaySheetCols = (overlayImage.getWidth() / cellW);
                overlaySheetTiles = ((overlaySheetCols * overlayImage.getHeight()) / cellH);
            }
        }
        
        // Stored even when the overlay is absent: a null name leaves -1, while "*" stores the hash
        // of "*".
        lastHashes[1] = newOverlayHash;

        // A tile image only 1 pixel wide is treated as no tile image.
        if((tileImage != null) && (tileImage.getWidth() == 1)){
            tileImage = null;
        }

        reportProgress(95);

        // make sure scene data is present
        if(sceneData == null){
            initScene();
        }else{
            reloadScene();
        }

        reportProgress(97);

        // create main object
        resetActors();

        // main actor
        actors[0].layer = -1;

        // Drawing stays off until extended opcode 15 sets positioned again, and the transparent
        // colour returns to its default.
        positioned = false;
        dirty = false;
        transparentColor = 0xFFFF;

        reportProgress(100);

        // Clearing the name means a later loadLevel uses the default map unless opcode 51 names a
        // tile image again.
        tileImageName = null;

        loading = false;
        // Turning ready off silences reportProgress until extended opcode 225 sets it.
        ready = false;
    }

    /**
     * The actor starts at script offset _pc with its tile size copied from the current cell size.
     * It has no target actor and no frame yet.
     */
    ScriptActor(int _pc, short id){
        pc = _pc;
        tileWidth = (short)cellW;
        tileHeight = (short)cellH;
        targetIndex = -1;
        lastFrame = -1;
        actorId = id;
    }

    /**
     * Per-frame driver. It runs each queued actor's script, draws each mover, reorders the queue
     * by depth, commits the tile layer if the camera moved, swaps the front and back slots and
     * shows the back slot. It returns early whenever CGame.rendering turns false.
     */
    public static void updateActors(){
        short pa;
        short pb;
        short b;
        byte layer;
        int s;
        int i;
        int k;
        int last;
        int ia;
        int ib;
        int skip;
        int marginX;
        int marginY;
        int ya;
        int yb;

        pa = pb = 0;

        beginFrame();

        stepCount = 0;
        cameraMoved = false;

        Globals.frame++;
        for(queueIndex = 0; queueIndex < queueSize; queueIndex++){
            b = queue[queueIndex];

            // Placeholder left by mover allocation in extended opcode 125.
            if(b == -9999){ // placeholder entry
                continue;
            }

            // Rendering is switched off by extended opcode 24 or by an exception inside execute;
            // the rest of the frame is abandoned.
            if(CGame.rendering == false){
                return;
            }

            if(b >= 0){
                // actor index
                if(actors[b] == null){
                    continue;
                }
                
                // A finished actor's slot is freed here, so spawnActor can reuse it.
                if(actors[b].finished){
                    actors[b] = null;
                    continue;
                }
                
                layer = actors[b].layer;
                // Only actors with a layer other than -1, a set position and a drawn frame are
                // culled. With layer 2 and cellW 16 the margin is 32, so an actor whose boundRight
                // is 10 while scrollX is 50 is skipped because 10 < 18.
                if((layer != -1) && (actors[b].worldX != -1) && (actors[b].frameIndex != -1)){
                    marginX = 0;
                    marginY = 0;
                    if(actors[b].layer > 0){
                        marginX = layer * cellW;
                        marginY = layer * cellH;
                    }

                    // visibility cull
                    s = scrollX;
                    if((actors[b].boundRight < (s - marginX)) ||
                       (actors[b].boundLeft > (s + viewWidth + marginX)) ||
                       (actors[b].boundTop > (scrollY + viewHeight + marginY)) ||
                       (actors[b].boundBottom < (scrollY - marginY))){
                        continue;
                    }
                }
                
                // execute resets currentActor to -1 when it starts. A call or return that hands
                // control to another actor sets it to that actor, so this loop keeps running
                // whichever actor now holds control until none is named. A true result clears the
                // slot of queue actor b.
                currentActor = b;

                do{
                    if(actors[currentActor].execute(currentActor) || (CGame.rendering == false)){
                        if(CGame.rendering == false){
                            return;
                        }
                        
                        actors[b] = null;
                    }
                }
                while(currentActor != -1);
                
                // The call stack is emptied after each queue actor, so no frame carries over to
                // the next one.
                stackTop = 0;
            }else{
                // mover index
                i = ~b;
                if(movers[i] != null){
                    dirty = true;
                    // needsUpdate, set by queueActor, makes the mover skip exactly one draw before
                    // it is drawn again.
                    if(movers[i].needsUpdate){
                        movers[i].needsUpdate = false;
                    }else{
                        movers[i].draw();
                    }
                }
            }
        }

        // Values above 99 become 9999 so the sort below can run until one pass swaps nothing.
        if(stepCount > 99){
            stepCount = 9999;
        }
        
        // bubble sort the queue by depth, skipping empty entries
        s = 0;
        // This is a bubble sort by depth (spawnValue + worldY for actors, frameY + layer for
        // movers). It is limited to stepCount passes per frame and stops early once a pass swaps
        // nothing; dead entries are skipped, not removed.
        for(i = 0; (i < stepCount) && (s == 0); i++){
            s = 1;
            last = queueSize - 1;
            for(k = 0; k < last; k++){
                // Both inner loops step past entries whose actor or mover slot is empty, and
                // advance k by the same amount so the pass keeps its place. Running past the last
                // entry ends the pass.
                ia = k;
                do{
                    skip = 0;
                    if(ia > last){
                        break;
                    }
                    
                    pa = queue[ia];
                    if(pa >= 0){
                        if(actors[pa] == null){
                            skip = 1;
                            ia++;
                            k++;
                        }
                    }else if(movers[~pa] == null){
                        skip = 1;
                        ia++;
                        k++;
                    }
                }while(skip != 0);
                if(ia > last){
                    break;
                }

                ib = ia + 1;
                do{
                    skip = 0;
                    if(ib > last){
                        break;
                    }
                    
                    pb = queue[ib];
                    if(pb >= 0){
                        if(actors[pb] == null){
                            skip = 1;
                            ib++;
                            k++;
                        }
                    }else if(movers[~pb] == null){
                        skip = 1;
                        ib++;
                        k++;
                    }
                }while(skip != 0);
                if(ib > last){
                    break;
                }

                // Depth is spawnValue + worldY for actors and frameY + layer for movers. An actor
                // with spawnValue 1 << 16 and worldY 40 has depth 65576, so it sorts after an
                // actor with spawnValue 0 and worldY 200.
                if(pa >= 0){
                    ya = actors[pa].spawnValue + actors[pa].worldY;
                }else{
                    ya = movers[~pa].frameY + movers[~pa].layer;
                }

                if(pb >= 0){
                    yb = actors[pb].spawnValue + actors[pb].worldY;
                }else{
                    yb = movers[~pb].frameY + movers[~pb].layer;
                }
                
                // Adjacent live entries are swapped when out of order, and s = 0 asks for another
                // pass.
                if(ya > yb){
                    queue[ia] = pb;
                    queue[ib] = pa;
                    s = 0;
                }
            }
        }

        // The tile layer is committed only when a map is shown and something moved the camera or
        // changed a map cell this frame.
        if((useDefaultMap == false) && (cameraMoved == true)){
            needsRefresh = false;
            commitFrame();
        }
        
        // After the swap, showLayer displays the slot that was in front at the start of this
        // frame.
        s = frontSlot;
        frontSlot = backSlot;
        backSlot = s;

        setPalette(0, 31);
        setPalette(0, 31);
        showLayer(backSlot);
    }

    /**
     * Reads a zero-terminated string from code at pc, one byte per char, and leaves pc just past
     * the terminator.
     */
    public String readString(){
        StringBuffer sb = new StringBuffer();
        while(code[pc] != 0){
            sb.append((char)code[pc]);
            pc++;
        }
        
        pc++;
        return sb.toString();
    }

    /**
     * Reads one signed byte. If the current low mode bit is set, the byte is a register index and
     * its value is returned. For example, mode 0b10 reads the first operand as a literal and the
     * second as a register.
     */
    private int readByteOperand(){
        int v;
        v = code[pc++];
        if((paramMode & 1) != 0){
            v = resolveOperand(v);
        }
        paramMode = paramMode >> 1;
        return v;
    }

    /**
     * Little-endian 16-bit value with the high byte sign-extended: bytes 0x34, 0x12 give 4660, and
     * 0xFF, 0xFF give -1. Register mode treats the whole value as a register index, and
     * resolveOperand uses only its low 8 bits.
     */
    private int readShortOperand(){
    	int v;
        v = (code[pc + 1] << 8) | (code[pc] & 0xFF);
        pc += 2;
        if((paramMode & 1) != 0){
            v = resolveOperand(v);
        }
        paramMode = paramMode >> 1;
        return v;
    }

    /**
     * Little-endian 32-bit value built from four bytes starting at pc, the highest byte last.
     */
    private int readIntOperand(){
    	int v;
        v = ((((code[pc + 3] << 8) | (code[pc + 2] & 0xFF)) << 8) |
                (code[pc + 1] & 0xFF)) << 8 |
                (code[pc] & 0xFF);
        pc += 4;
        if((paramMode & 1) != 0){
            v = resolveOperand(v);
        }
        paramMode = paramMode >> 1;
        return v;
    }

    /**
     * Masks to 0 to 65535 so code addresses above 32767 stay positive; a value read from a
     * register is masked the same way.
     */
    private int readUnsignedShort(){
        return readShortOperand() & 0xFFFF;
    }
    
    /**
     * The index is masked to 0 to 255, so a negative operand byte such as -126 addresses register
     * 130. Registers 0 to 59 are globals, 60 up are own locals, 120 to 127 are globals 58 to 65,
     * and 128 up are the target actor's locals. Any exception on that last path, such as
     * targetIndex -1 or an empty slot, yields 0.
     */
    private int resolveOperand(int index){
    	int v;
    	v = index & 0xFF;
        if(v < 60){
            return variables[v];
        }

        if(v < 120){
            return localVars[v - 60];
        }

        if(v < 128){
            return variables[(v - 120) + 58];
        }

        try{
            return actors[targetIndex].localVars[v - 128];
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * Uses the same register map as resolveOperand. A write to a missing target actor or an
     * out-of-range local is dropped.
     */
    private void storeOperand(int index, int value){
        int v;
        v = index & 0xFF;
        if(v < 60){
            variables[v] = value;
            return;
        }

        if(v < 120){
            localVars[v - 60] = value;
            return;
        }
        
        if(v < 128){
            variables[(v - 120) + 58] = value;
            return;
        }
        
        try{
            actors[targetIndex].localVars[v - 128] = value;
        }catch(Exception e){
            // ignored
        }
    }

    /**
     * Converts script position units to fixed point: index * tileWidth * 2, and >> 7 gives pixels,
     * so one unit is 1/64 of a tile. With tileWidth 16, index 32 becomes 1024, which is 8 pixels.
     */
    public int tileXToFixed(int index){
        return (index * tileWidth) << 1;
    }

    public int tileYToFixed(int index){
        return (index * tileHeight) << 1;
    }

    /**
     * Inverse of tileYToFixed: 8 pixels in fixed point (1024) with tileHeight 16 gives (1024 >> 1)
     * / 16 = 32 units. The division truncates toward zero.
     */
    public int fixedToTileY(int index){
        return (index >> 1) / tileHeight;
    }

    public int fixedToTileX(int index){
        return (index >> 1) / tileWidth;
    }

    /**
     * Stores the frame and rebuilds the bounding box from the frame's offset and size in tileMap,
     * relative to the world position.
     */
    private void updateBounds(short frame){
        frameIndex = frame;
        boundLeft = (short)(worldX + tileMap.getOffsetX(frameIndex));
        boundTop = (short)(worldY + tileMap.getOffsetY(frameIndex));
        boundRight = (short)(boundLeft + tileMap.getFrameWidth(frameIndex));
        boundBottom = (short)(boundTop + tileMap.getFrameHeight(frameIndex));
    }

    /**
     * Computes drawX and drawY and reports whether drawing should happen, recording that in
     * visible. Nothing draws before the camera has been set up (positioned). World-space actors
     * are shifted by the scroll and rejected when the box lies wholly right of, below, left of or
     * above the view; screen-space actors only add the anchor.
     */
    private boolean prepareDraw(){
        visible = 0;
        if(positioned == false){
            return false;
        }

        if(worldSpace == 0){
            drawX = (short)(worldX - scrollX);
            drawY = (short)(worldY - scrollY);
            if(boundLeft > scrollX + viewWidth){
                return false;
            }

            if(boundTop > scrollY + viewHeight){
                return false;
            }

            if((boundLeft < scrollX) && (boundRight < scrollX)){
                return false;
            }

            if((boundTop < scrollY) && (boundBottom < scrollY)){
                return false;
            }
        }else{
            drawX = (short)(worldX + anchorX);
            drawY = (short)(worldY + anchorY);
        }

        visible = 1;
        return true;
    }

    /**
     * Draws the current frame when prepareDraw passes, and marks the screen dirty so the frame is
     * presented.
     */
    private void drawSprite(){
        if(prepareDraw() == false){
            return;
        }

        drawFrame(worldSpace != 0, frameIndex, drawX, drawY);
        dirty = true;
    }

    /**
     * For modes 3 and 4 the box is sized from the image in slotIndex and aligned around the
     * position; alignment 1 centres and 2 places the box left of or above the point. Other modes
     * leave a zero-size box at the position, so culling tests only that point.
     */
    private void drawAligned(int mode, int hAlign, int vAlign, int slotIndex, int flags){
        int width;
        int height;

        boundLeft = boundRight = worldX;
        boundTop = boundBottom = worldY;

        if((mode == 4) || (mode == 3)){
            width = imageWidth(slotIndex);

            // horizontal alignment
            switch(hAlign){
            case 0:
                boundRight += width;
            case 1:
                boundLeft -= (width >> 1);
                boundRight += (width >> 1);
                break;
                
            case 2:
                boundLeft -= width;
                break;

            default:
                break;
            }

            height = imageHeight(slotIndex);

            // vertical alignment
            switch(vAlign){
            case 0:
                boundBottom += height;
                boundTop -= (height >> 1);
                boundBottom += (height >> 1);
                break;
                
            case 1:
                boundTop -= (height >> 1);
                boundBottom += (height >> 1);
                break;
                
            case 2:
                boundTop -= height;
                break;

            default:
                break;
            }
        }

        if(prepareDraw() == false){
            return;
        }

        drawCell(worldSpace != 0, mode, drawX, drawY, hAlign, vAlign, slotIndex, flags);
        dirty = true;
    }

    /**
     * Aligns a w by h rectangle around the position. The position moves to the box's top-left
     * corner while prepareDraw runs, then it is restored on both paths. With w 20, hAlign 1 and
     * worldX 100, the box spans 90 to 110.
     */
    private void drawRectAligned(short mode, short w, short h, short hAlign, short vAlign){
        short ox = worldX;
        short oy = worldY;

        boundLeft = boundRight = worldX;
        boundTop = boundBottom = worldY;
        
        if(hAlign == 1){
            boundLeft -= (w >> 1);
        }else if(hAlign == 2){
            boundLeft -= w;
        }
        
        boundRight = (short)(boundLeft + w);
        
        if(vAlign == 1){
            boundTop -= (h >> 1);
        }else if(vAlign == 2){
            boundTop -= h;
        }
        
        boundBottom = (short)(boundTop + h);
        worldX = boundLeft;
        worldY = boundTop;
        
        if(prepareDraw() == false){
            worldX = ox;
            worldY = oy;
            return;
        }

        worldX = ox;
        worldY = oy;

        drawRegion(worldSpace != 0, mode, drawX, drawY, w, h);
        dirty = true;
    }

    /**
     * Same approach as drawRectAligned, but sized by the image. Alignment 1 centres and 2 places
     * the image left of or above the point.
     */
    private void drawImage(int imageIndex, int hAlign, int vAlign){
        short ox = worldX;
        short oy = worldY;
        boolean ok;
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();

        if(hAlign == 1){
            worldX -= (width >> 1);
        }else if(hAlign == 2){
            worldX -= width;
        }

        if(vAlign == 1){
            worldY -= (height >> 1);
        }else if(vAlign == 2){
            worldY -= height;
        }

        boundLeft = worldX;
        boundTop = worldY;
        boundRight = (short)(boundLeft + width);
        boundBottom = (short)(boundTop + height);

        ok = prepareDraw();
        worldX = ox;
        worldY = oy;

        if(ok == false){
            return;
        }
        
        drawImageAt(worldSpace != 0, imageIndex, drawX, drawY);
        dirty = true;
    }

    /**
     * With front false the spare and front slots swap first; the spare slot is then selected and
     * the scene drawn into it with the tile map.
     */
    public static void render(Graphics g, boolean front){
        int n;

        if(front == false){
            n = spareSlot;
            spareSlot = frontSlot;
            frontSlot = n;
        }

        selectLayer(spareSlot);
        renderScene(g, tileMap);
    }

    /**
     * Adds a move in 1/64-tile units to the fixed-point position and recomputes the pixel
     * position. ox and oy hold old minus new, so the bounds shift with the actor. The cell offset
     * carries into cellX and cellY: with tileWidth 16, offset 14 and a move of 5 pixels, the
     * offset becomes 3 and cellX goes up by one.
     */
    void moveBy(int dx, int dy){
        short ox;
        short oy;

        if(dx != 0){
            subpixelX += tileXToFixed(dx);
        }

        if(dy != 0){
            subpixelY += tileYToFixed(dy);
        }

        ox = worldX;
        worldX = (short)(subpixelX >> 7);
        ox -= worldX;

        boundLeft -= ox;
        boundRight -= ox;

        oy = worldY;
        worldY = (short)(subpixelY >> 7);
        oy -= worldY;

        boundTop -= oy;
        boundBottom -= oy;

        offsetX -= ox;
        while(offsetX < 0){
            offsetX += tileWidth;
            cellX--;
        }

        while(offsetX >= tileWidth){
            offsetX -= tileWidth;
            cellX++;
        }

        offsetY -= oy;
        while(offsetY < 0){
            offsetY += tileHeight;
            cellY--;
        }

        while(offsetY >= tileHeight){
            offsetY -= tileHeight;
            cellY++;
        }

        updateTile();
    }

    /**
     * Reads the tile under a world-space actor on a real map. An index outside 0 to tileCount - 1
     * falls back to tile 0. On the last pixel row of a cell, tileNext is taken from the entry one
     * map row further on.
     */
    void updateTile(){
        int index;
        int lower;

        if(worldSpace != 0){
            return;
        }

        if(useDefaultMap){
            return;
        }

        index = cellX + (cellY * mapStride);
        
        if((index >= tileCount) || (index < 0)){
            index = 0;
        }

        tileCurrent = tileNext = (short)tiles[index];
        
        // check lower
        if(offsetY >= (tileHeight - 1)){
            lower = index + mapWidth;
            if((lower >= tileCount) || (lower < 0)){
                lower = 0;
            }
            tileNext = (short)tiles[lower];
        }
    }

    /**
     * Restores the save buffer and the saved text range from record 1 of an existing record store.
     * It returns false when the store is missing or empty, or when reading fails. The record must
     * hold 2000 bytes plus 10 per saved text, using the current saveRecordCount.
     */
    public static boolean loadSave(){
        RecordStore rs;
        int numRecords;
        byte[] rec;
        int i;
        int j;
        StringBuffer sb;
        int n;

        loading = true;
        reportProgress(0);

        reportProgress(5);

        reportProgress(10);

        reportProgress(15);

        try{
            // open existing
            rs = RecordStore.openRecordStore("Elocom", false);
            numRecords = rs.getNumRecords();
        }catch(Exception e){
            loading = false;
            return false;
        }

        if(numRecords == 0){
            try{
                rs.closeRecordStore();
            }catch(Exception unused){
                // ignored
            }
            
            loading = false;
            return false;
        }

        try{
            rec = rs.getRecord(1);
            
            // copy associated data
            for(i = 0; i < 2000; i++){
                saveBuffer[i] = rec[i];
                // Progress is reported at i = 0, 401, 802, 1203 and 1604, giving 15, 18, 21, 24
                // and 27.
                if((i % 401) == 0){
                    reportProgress(15 + ((15 * i) / 2000));
                }
            }
            
            for(i = 0; i < saveRecordCount; i++){
                // Each text slot holds up to 9 characters followed by their count in its last
                // byte. For i = 1 the slot starts at 2010 and the count is at 2019.
                j = rec[2000 + (i * 10) + 10 - 1] & 0xFF;

                sb = new StringBuffer();
                sb.setLength(j);
                for(n = 0; n < j; n++){
                    sb.setCharAt(n, (char)rec[2000 + (i * 10) + n]);
                }
                
                setText(saveStartIndex + i, sb.toString());

                // Reports progress every saveRecordCount/5 + 1 texts; for 12 texts that is every
                // third one.
                if((i % ((saveRecordCount / 5) + 1)) == 0){
                    reportProgress(50);
                }
            }
            
            reportProgress(80);
        }catch(Exception e){
            try{
                rs.closeRecordStore();
            }catch(Exception unused){
                // ignored
            }
            loading = false;
            return false;
        }
        
        try{
            if(rs != null){
                rs.closeRecordStore();
            }
        }catch(Exception e){
            loading = false;
            return false;
        }

        reportProgress(85);

        reportProgress(90);

        reportProgress(95);

        loading = false;
        GameBase.ready = false;
        return true;
    }

    /**
     * Deletes and recreates the record store, then writes one record of 2000 bytes plus 10 bytes
     * per saved text. Record 1 is overwritten if one exists, otherwise the record is added.
     * Returns whether the write finished without an exception.
     */
    public static boolean saveRecords(){
        RecordStore rs;
        boolean ok;
        int i;
        int j;
        int k;
        int numRecords;
        
        rs = null;

        loading = true;
        reportProgress(0);

        reportProgress(5);

        reportProgress(10);

        reportProgress(15);

        try{
            try{
                RecordStore.deleteRecordStore("Elocom");
            }catch(Exception unused){
                // ignored
            }
            
            rs = RecordStore.openRecordStore("Elocom", true);
            numRecords = rs.getNumRecords();
            
            byte[] rec = new byte[2000 + (saveRecordCount * 10)];

            // save RMS to single record (faster)
            for(i = 0; i < 2000; i++){
                rec[i] = saveBuffer[i];
                if((i % 401) == 0){
                    reportProgress(15 + ((15 * i) / 2000));
                }
            }
            
            for(i = 0; i < saveRecordCount; i++){
                // Texts are cut to 9 characters because the tenth byte holds the count: a
                // 14-character text stores 9 characters and count 9.
                k = textLength(saveStartIndex + i);
                if(k >= 10){
                    k = 10 - 1;
                }
                
                for(j = 0; j < k; j++){
                    rec[2000 + (i * 10) + j] = textChars[textStarts[saveStartIndex + i] + j];
                }

                rec[2000 + (i * 10) + 10 - 1] = (byte)k;
                
                if((i % ((saveRecordCount / 5) + 1)) == 0){
                    reportProgress(50);
                }
            }
            
            if(numRecords > 0){
                rs.setRecord(1, rec, 0, rec.length);
            }else{
                rs.addRecord(rec, 0, rec.length);
            }
            
            // Prints the buffer size to the error stream; the value does not include the text
            // slots.
            System.err.println("rmssize: " + saveBuffer.length);

            ok = true;
            reportProgress(80);
        }catch(Exception e){
            ok = false;
        }
        
        if(rs != null){
            try{
                rs.closeRecordStore();
            }catch(Exception unused){
                // ignored
            }
        }

        reportProgress(85);

        reportProgress(90);

        reportProgress(95);

        loading = false;
        GameBase.ready = false;
        return ok;
    }

    /**
     * Centres the actor in cellX: with tileWidth 16 and cellX 3, the offset is 8, worldX is 56 and
     * subpixelX is 7168. frameIndex -1 exempts the actor from culling until its next draw.
     */
    private void initPosX(){
        frameIndex = -1;
        offsetX = (short)(tileWidth >> 1);
        worldX = (short)((cellX * tileWidth) + offsetX);
        subpixelX = worldX << 7;
    }

    private void initPosY(){
        frameIndex = -1;
        offsetY = (short)(tileHeight >> 1);
        worldY = (short)((cellY * tileHeight) + offsetY);
        subpixelY = worldY << 7;
    }

    /**
     * Pops a three-byte frame: the caller's actor id, then the return pc's high and low bytes. The
     * return pc goes into this actor's pc. If the caller is this actor, execution continues here;
     * otherwise the caller becomes currentActor and true tells execute to return.
     */
    boolean returnFromCall(){
        int rp;
        int a;
        stackTop--;
        rp = callStack[stackTop--] & 0xFF;
        rp |= (callStack[stackTop--] & 0xFF) << 8;
        a = callStack[stackTop];
        actors[actorId].pc = rp & 0xFFFF;
        if(a == actorId){
            return false;
        }

        currentActor = a;
        return true;
    }

    /**
     * Pushes the calling actor id and the callee's current pc as two bytes, so return addresses
     * are limited to 16 bits. The callee then continues at jumpTarget. Calling itself keeps
     * execution in this loop; another actor becomes currentActor and true is returned.
     */
    boolean pushCall(int index){
        int n;

        callStack[stackTop++] = (byte)actorId;
        n = actors[index].pc;
        callStack[stackTop++] = (byte)(n >> 8);
        callStack[stackTop++] = (byte)n;
        actors[index].pc = jumpTarget;
        if(index == actorId){
            return false;
        }

        currentActor = index;
        return true;
    }

    /**
     * Chooses the highest free slot below actorCount; only if none is free does it take a new
     * slot, and only while fewer than 99 are in use. The new actor starts at pc type with worldX
     * -1, so it is not culled before it has a position. targetIndex keeps its index for register
     * access, or stays -1 when the table is full.
     */
    public void spawnActor(int type, int param){
        ScriptActor a;
        targetIndex = -1;
        for(int i = 0; i < actorCount; i++){
            if(actors[i] == null){
                targetIndex = (short)i;
            }
        }

        if(targetIndex == -1){
            // allocate new
            if(actorCount >= 99){
                return;
            }

            targetIndex = (short)actorCount;
            queue[actorCount + moverCount] = targetIndex;
            actorCount++;
        }

        actors[targetIndex] = new ScriptActor(type, targetIndex);
        a = actors[targetIndex];
        a.worldX = -1;
        a.parentIndex = actorId;
        a.spawnValue = param;
        queueActor(targetIndex);
    }

    /**
     * Removes every entry equal to index and every entry whose actor or mover slot is empty, then
     * appends index at the end of the queue.
     */
    void queueActor(int index){
        int a;
        
        for(int i = 0; i < queueSize; i++){
            a = queue[i];

            if((a != index) && ((a < 0) || (actors[a] != null)) && ((a >= 0) || (movers[~a] != null))){
                continue;
            }

            // erase
            a = (queueSize - i) - 1;
            System.arraycopy(queue, i + 1, queue, i, a);
            queue[--queueSize] = 0;
            if(queueIndex > i){
                queueIndex--;
            }

            // Re-examines position i, which now holds the entry shifted into it.
            i--;
        }

        queue[queueSize++] = (short)index;
        // A mover whose depth is below this actor's depth skips its next draw, through
        // needsUpdate.
        if(index < 0){
            // moving tile
            a = spawnValue + worldY;
            if((movers[~index].frameY + movers[~index].layer) < a){
                movers[~index].needsUpdate = true;
            }
        }
    }

    /**
     * Bits 0 and 1 of flags anchor x to the view (1 centre, 2 or 3 right edge), and bits 2 and 3
     * anchor y the same way. With flags 5 and a 240 by 320 view, x gains 120 and y gains 160.
     * World-space actors also add the scroll, and the anchor is subtracted last.
     */
    private void setPosition(int x, int y, int flags){
        int px;
        int py;
        px = x;
        py = y;
        switch(flags & 3){
        case 1:
            px += viewWidth >> 1;
            break;
        case 2:
        case 3:
            px += viewWidth;
            break;
        default:
            break;
        }

        switch(flags & 12){
        case 4:
            py += viewHeight >> 1;
            break;
        case 8:
        case 12:
            py += viewHeight;
            break;
        default:
            break;
        }

        if(worldSpace == 0){
            px += scrollX;
            py += scrollY;
        }

        px -= anchorX;
        py -= anchorY;
        worldX = (short)px;
        worldY = (short)py;
        subpixelX = worldX << 7;
        subpixelY = worldY << 7;
        // Cell and offset are left unchanged when the tile size is not positive, which avoids
        // dividing by zero.
        if((tileWidth <= 0) || (tileHeight <= 0)){
            return;
        }
        cellX = (short)(worldX / tileWidth);
        cellY = (short)(worldY / tileHeight);
        offsetX = (short)(worldX % tileWidth);
        offsetY = (short)(worldY % tileHeight);
    }
    
    /**
     * Operands are start frame, cell count, frames per cell (step), a signed duration (negative
     * plays in reverse) and a bit mask of which frames in the cell to draw. A change of animation
     * or direction restarts at the first cell, or at the last one in reverse. The frame drawn uses
     * the offset before advancing.
     */
    void advanceAnimation(boolean toggleAlpha){
        int frameSet;
        int startFrame;
        boolean reverse;
        int maxCol;
        int step;
        int i;
        int left;
        int top;
        int right;
        int bottom;
        short frame;
        boolean hit;

        left = top = right = bottom = 0;
        hit = false;
        
        startFrame = (short)readByteOperand();
        maxCol = (short)readByteOperand();
        step = (short)readByteOperand();

        reverse = false;
        i = readByteOperand();
        if(i < 0){ // reverse
            reverse = true;
            i = -i;
        }

        // With start 10, count 4, step 2 and duration 3: the first three calls draw cell frames 10
        // and 11, the fourth call reloads the countdown and draws 12 and 13, and after frame 16
        // the offset wraps back to 0.
        if((startFrame != lastAnim) || (reversed != reverse) || (animRemaining <= 0)){
            animRemaining = (byte)i;
            if((startFrame != lastAnim) || (reversed != reverse)){
                // reset frame
                animOffset = reverse ? 
                        (short)((maxCol - 1) * step) :
                        (short)0;
            }
        }

        reversed = reverse;

        frameSet = readByteOperand();
        lastAnim = (short)startFrame;

        frame = (short)(animOffset + startFrame);

        // step frames
        animRemaining--;
        if(animRemaining == 0){
            if(reverse){
                animOffset -= step;
            }else{
                animOffset += step;
            }
        }
        
        if(animOffset >= (maxCol * step)){
            animOffset = 0;
        }
        
        if(animOffset < 0){
            animOffset = (short)((maxCol - 1) * step);
        }

        // Draws each frame of the cell whose mask bit is set and grows the merged box over them.
        // With no bits set, the box collapses to 0,0,0,0.
        for(i = 0; i < step; i++){
            if((frameSet & 1) == 1){
                updateBounds(frame);
                drawSprite();
                if(hit){
                    if(left > boundLeft){
                        left = boundLeft;
                    }
                    
                    if(right < boundRight){
                        right = boundRight;
                    }
                    
                    if(top > boundTop){
                        top = boundTop;
                    }
                    
                    if(bottom < boundBottom){
                        bottom = boundBottom;
                    }
                }else{
                    // first frame
                    left = boundLeft;
                    right = boundRight;
                    top = boundTop;
                    bottom = boundBottom;
                    hit = true;
                }
            }

            frame++;
            frameSet = frameSet >>> 1;
        }

        // merge bounds
        boundLeft = (short)left;
        boundRight = (short)right;
        boundTop = (short)top;
        boundBottom = (short)bottom;
    }

    /**
     * Interprets this actor's script from pc until an opcode yields. It returns false to keep the
     * actor and true to have updateActors clear its slot. Any exception prints a trace, switches
     * rendering off and returns true.
     */
    public boolean execute(int aIndex){
        int n;
        int i;
        int j;
        int k;
        int p1;
        int p2;
        int p3;
        int p4;
        int p5;
        byte reg;
        byte reg2;
        short end;
        char ch;
        String path;
        String text;
        StringBuffer sb;
        short tw;
        short th;

        try{
            tw = tileWidth;
            th = tileHeight;

            // Unless a call or return below hands control to another actor, updateActors stops
            // running after this call.
            currentActor = -1;

            while(true){
                // The opcode byte's top two bits pick the operand mode and the low six bits the
                // opcode. Mode 3 stays 3, so its first two operands are registers. For example,
                // byte 0x85 has mode 2 (a mask byte follows) and opcode 5.
                opcode = (short)code[pc++];
                paramMode = (opcode & 192) >> 6;
                opcode &= 63;
                
                if(paramMode == 1){
                    paramMode = -1; // every operand is a register
                }else if(paramMode == 2){
                    paramMode = code[pc++] & 0xFF; // one register bit per operand
                }
                
                switch(opcode){
                // Copies a literal or register value into a register. Any nonzero mode resolves
                // the source.
                case 0:
                    storeOperand(code[pc++], paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]);
                    continue;

                // Branch if flag equals the operand. The signed offset byte is counted from its
                // own position: offset 5 at position 40 jumps to 45. When the branch is not taken,
                // the offset byte is skipped.
                case 1:
                    i = code[pc++];
                    if(paramMode != 0){
                        i = resolveOperand(i);
                    }
                    reg = code[pc];
                    if(flag == i){
                        pc += reg;
                        jumpTarget = pc;
                        continue;
                    }
                    pc++;
                    continue;

                // Branch if flag differs from the operand, with the same relative offset rule.
                case 2:
                    i = code[pc++];
                    if(paramMode != 0){
                        i = resolveOperand(i);
                    }
                    reg = code[pc];
                    if(flag != i){
                        pc += reg;
                        jumpTarget = pc;
                        continue;
                    }
                    pc++;
                    continue;

                // Stores a 16-bit value, or a register value in register mode, into a register.
                case 3:
                    storeOperand(code[pc++], readShortOperand());
                    continue;

                // Relative jump by an unsigned byte counted from that byte. Any register mode
                // turns it into a backward jump.
                case 4:
                    n = code[pc] & 0xFF;
                    if(paramMode != 0){
                        n = -n;
                    }
                    pc += n;
                    jumpTarget = pc;
                    continue;

                // Absolute jump to a 16-bit code address.
                case 5:
                    jumpTarget = readUnsignedShort();
                    pc = jumpTarget;
                    continue;

                // Sets flag to 1 when the register equals the second operand, otherwise to 0.
                case 6:
                    if(resolveOperand(code[pc++]) == (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++])){
                        flag = 1;
                        continue;
                    }
                    flag = 0;
                    continue;

                // Calls a subroutine at an absolute address within this actor; opcode 15 returns
                // from it.
                case 7:
                    jumpTarget = readUnsignedShort();
                    pushCall(actorId);
                    continue;

                // Loads flag with a literal, or with a register value in register mode.
                case 8:
                    flag = code[pc++];
                    if(paramMode != 0){
                        flag = resolveOperand(flag);
                    }
                    continue;

                // Moves by x and y in 1/64-tile units.
                case 9:
                    moveBy(readByteOperand(), readByteOperand());
                    continue;

                // Add, increment and subtract each leave their result in the register and in flag.
                case 10:
                    reg = code[pc++];
                    flag = resolveOperand(reg) + (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]);
                    storeOperand(reg, flag);
                    continue;

                case 11:
                    reg = code[pc++];
                    flag = resolveOperand(reg) + 1;
                    storeOperand(reg, flag);
                    continue;

                case 12:
                    reg = code[pc++];
                    flag = resolveOperand(reg) - (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]);
                    storeOperand(reg, flag);
                    continue;

                // Jumps back to the pc saved by opcode 22.
                case 13:
                    pc = labelPc;
                    continue;

                // Sets flag to 1 when the register is less than the second operand, otherwise to
                // 0.
                case 14:
                    if(resolveOperand(code[pc++]) < (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++])){
                        flag = 1;
                        continue;
                    }
                    flag = 0;
                    continue;

                // A return that hands control to another actor ends this actor's run for now.
                case 15:
                    // return
                    if(returnFromCall()){
                        return false;
                    }
                    continue;

                // Sets flag to 1 when the register is greater than the second operand, otherwise
                // to 0.
                case 16:
                    if(resolveOperand(code[pc++]) > (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++])){
                        flag = 1;
                        continue;
                    }
                    flag = 0;
                    continue;

                // Yields until next frame and keeps the actor; pc already points past the opcode.
                case 17:
                    return false;

                // Places the actor at x and y relative to the view, using setPosition's anchor
                // flags.
                case 18:
                    setPosition(readByteOperand(), readByteOperand(), readByteOperand() & 0xFF);
                    continue;

                // With a negative key number -n it jumps when key n is not held. With a positive n
                // it jumps when the key is held and clears it, so each press is taken once.
                case 19:
                    n = readByteOperand();
                    jumpTarget = readUnsignedShort();
                    if(n < 0){
                        if(Globals.keyState[-n] == 0){
                            pc = jumpTarget;
                        }
                        continue;
                    }

                    if(Globals.keyState[n] != 0){
                        // pulse check
                        pc = jumpTarget;
                        Globals.keyState[n] = 0;
                    }
                    continue;

                // Decrement; the result also goes to flag.
                case 20:
                    reg = code[pc++];
                    flag = resolveOperand(reg) - 1;
                    storeOperand(reg, flag);
                    continue;

                // Stores flag in a register.
                case 21:
                    storeOperand(code[pc++], flag);
                    continue;

                // Saves the current pc as the label for opcode 13.
                case 22:
                    labelPc = pc;
                    continue;

                // Multiplies the register by the second operand.
                case 23:
                    reg = code[pc++];
                    storeOperand(reg, resolveOperand(reg) * (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]));
                    continue;

                // Division by zero leaves the register unchanged.
                case 24:
                    reg = code[pc++];
                    i = code[pc++];
                    if(paramMode != 0){
                        i = resolveOperand(i);
                    }
                    if(i == 0){
                        continue;
                    }
                    storeOperand(reg, resolveOperand(reg) / i);
                    continue;

                // Draws one frame and continues; opcode 26 does the same and then yields.
                case 25:
                    updateBounds((short)(paramMode != 0 ? 
                            resolveOperand(code[pc++]) :
                            code[pc++]));
                    drawSprite();
                    continue;

                case 26:
                    updateBounds((short)(paramMode != 0 ? 
                            resolveOperand(code[pc++]) :
                            code[pc++]));
                    drawSprite();
                    return false;

                // Draws a mode 3 item at this position, with the slot operand reduced by 2 and
                // then the horizontal and vertical alignment.
                case 27:
                    n = readByteOperand() - 2;
                    drawAligned(3, readByteOperand(), readByteOperand(), n, -32768);
                    continue;

                // Little-endian word with a signed high byte. With the table at 500 and index 3,
                // bytes 506 and 507 are read.
                case 28:
                    // read a 16-bit entry from a table inside the script
                    reg = code[pc++];
                    p1 = readUnsignedShort();
                    i = readByteOperand() << 1;
                    storeOperand(reg, (code[p1 + i] & 0xFF) + (code[p1 + i + 1] << 8));
                    continue;

                // Reads a signed byte at table address plus index.
                case 29:
                    // read an 8-bit entry from a table inside the script
                    reg = code[pc++];
                    p1 = readUnsignedShort();
                    i = readByteOperand();
                    storeOperand(reg, code[p1 + i]);
                    continue;

                // Shifts left and arithmetic shift right by the second operand.
                case 30:
                    reg = code[pc++];
                    storeOperand(reg, resolveOperand(reg) << (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]));
                    continue;

                case 31:
                    reg = code[pc++];
                    storeOperand(reg, resolveOperand(reg) >> (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]));
                    continue;

                // Sets the current drawing colour; each channel is masked to 0 to 255.
                case 32:
                    GameBase.colorRed = (short)(readByteOperand() & 0xFF);
                    GameBase.colorGreen = (short)(readByteOperand() & 0xFF);
                    GameBase.colorBlue = (short)(readByteOperand() & 0xFF);
                    continue;

                // Width and height arrive in 1/64-tile units and are converted to pixels, with a
                // positive size that rounds to 0 raised to 1: with tileWidth 16, 3 units gives 96
                // >> 7 = 0, so width 1. The rectangle uses mode 7 when the first operand is 0 and
                // mode 6 otherwise, and is skipped when either size is 0.
                case 33:
                    p1 = readShortOperand();
                    p2 = readShortOperand();
                    n = tileXToFixed(p2) >> 7;
                    i = ((n == 0) && (p2 > 0)) ? 1 : n;
                    p3 = readShortOperand();
                    k = tileYToFixed(p3) >> 7;
                    j = ((k == 0) && (p3 > 0)) ? 1 : k;
                    p4 = readShortOperand();
                    p5 = readShortOperand();
                    if(p1 == 0){
                        n = 7;
                    }else{
                        n = 6;
                    }
                    if((j != 0) && (i != 0)){
                        drawRectAligned((short)n, (short)i, (short)j, (short)p4, (short)p5);
                    }
                    continue;

                // Places the actor in the middle of cell (x, y).
                case 34:
                    cellX = (short)readShortOperand();
                    cellY = (short)readShortOperand();
                    initPosX();
                    initPosY();
                    continue;

                // Places the actor at a position in 1/64-tile units, then derives the cell, the
                // offset inside it and the tile underneath.
                case 35:
                    frameIndex = -1;
                    subpixelX = tileXToFixed(readShortOperand());
                    subpixelY = tileYToFixed(readShortOperand());
                    worldX = (short)(subpixelX >> 7);
                    worldY = (short)(subpixelY >> 7);
                    cellX = (short)(worldX / tw);
                    cellY = (short)(worldY / th);
                    offsetX = (short)(worldX - cellX * tw);
                    offsetY = (short)(worldY - cellY * th);
                    updateTile();
                    continue;

                // The value, the range low and high, then a default offset followed by one 16-bit
                // offset per value, all relative to p1, the position after the range. With range 3
                // to 5 and value 4, the entry read is at p1 + 4. A value outside the range uses
                // the default.
                case 37:
                    // jump table indexed by a value in range
                    k = readByteOperand();
                    i = readShortOperand();
                    j = readShortOperand();
                    p1 = pc;
                    if((k >= i) && (k <= j)){
                        pc += ((k - i) * 2) + 2;
                        pc = p1 + readShortOperand();
                        jumpTarget = pc;
                        continue;
                    }
                    pc = p1 + readShortOperand();
                    continue;

                // Writes a 16-bit value little-endian into the code array at table address plus
                // index times 2, so later table reads see it.
                case 39:
                    // write a 16-bit entry into a table inside the script
                    n = readByteOperand();
                    p1 = readUnsignedShort();
                    i = readByteOperand() << 1;
                    code[p1 + i] = (byte)(n & 0xFF);
                    code[p1 + i + 1] = (byte)(n >> 8);
                    continue;

                // Converts pixels to 1/64-tile units: 8 pixels with tileWidth 16 gives 32.
                case 41:
                    storeOperand(code[pc++], (readByteOperand() << 6) / tileWidth);
                    continue;

                // The four-byte value is relative to its own last byte: pc - 1 is evaluated after
                // all five operand bytes, so the register receives an absolute code address.
                case 42:
                    storeOperand(code[pc++],
                            ((code[pc++] & 0xFF) | ((code[pc++] & 0xFF) << 8) | ((code[pc++] & 0xFF) << 16)
                            | ((code[pc++] & 0xFF) << 24)) + (pc - 1));
                    continue;

                // Advances and draws the animation, then yields.
                case 43:
                    advanceAnimation(false);
                    return false;

                // With a negative key number -n it falls through only when an event is stamped for
                // key n at or before the current frame, and jumps otherwise. With a positive n it
                // jumps on any event and clears it.
                case 46:
                    n = readByteOperand();
                    jumpTarget = readUnsignedShort();
                    if(n < 0){
                        if((Globals.keyEvent[-n] != 0) && (Globals.keyEvent[-n] <= Globals.frame)){
                            continue;
                        }
                        pc = jumpTarget;
                        continue;
                    }

                    if(Globals.keyEvent[n] != 0){
                        // pulse check
                        pc = jumpTarget;
                        Globals.keyEvent[n] = 0;
                    }
                    continue;

                // A positive number jumps when that pointer state is 1, and a negative one when it
                // is 0.
                case 47:
                    n = readByteOperand();
                    jumpTarget = readUnsignedShort();
                    i = 1;
                    if(n < 0){
                        i = 0;
                        n = -n;
                    }
                    
                    if(Globals.pointerState[n] == i){
                        pc = jumpTarget;
                    }
                    continue;

                case 48:
                    backgroundName = readString();
                    continue;

                // The depth band operand is read before the script address. stepCount 1000 makes
                // the next sort run until the queue is ordered.
                case 49:
                    n = readByteOperand();
                    spawnActor(readUnsignedShort(), n << 16);
                    stepCount = 1000;
                    continue;

                // Ends this actor; updateActors clears its slot.
                case 50:
                    return true;

                // The name takes effect on a later loadLevel; pendingLoad records that assets
                // changed.
                case 51:
                    tileImageName = readString();
                    pendingLoad = true;
                    continue;

                case 52:
                    Globals.clearKeyStates(false);
                    continue;

                case 53:
                    spawnActor(readUnsignedShort(), 0);
                    continue;

                // "*" removes the body image; any other name marks a pending load.
                case 54:
                    bodyImageName = readString();
                    if(bodyImageName.equals("*")){
                        bodyImage = null;
                        hasBody = false;
                        continue;
                    }
                    pendingLoad = true;
                    hasBody = true;
                    continue;

                case 55:
                    animationName = readString();
                    continue;

                // The sub-opcode is a full unsigned byte, and the operand mode taken from the
                // outer opcode byte still applies.
                case 63:
                    // extended opcodes
                    opcode = (short)(code[pc++] & 0xFF);
                    switch(opcode){
                    case 0:
                        overlayImageName = readString();
                        pendingLoad = true;
                        continue;

                    // Writes a value as two little-endian bytes at word index times 2 in the save
                    // buffer.
                    case 2:
                        n = readByteOperand();
                        i = readByteOperand() * 2;
                        saveBuffer[i++] = (byte)n;
                        saveBuffer[i] = (byte)(n >> 8);
                        continue;

                    // Reads a word from the save buffer with a signed high byte.
                    case 3:
                        reg = code[pc++];
                        i = readByteOperand() * 2;
                        storeOperand(reg, (saveBuffer[i] & 0xFF) + (saveBuffer[i + 1] << 8));
                        continue;

                    case 4:
                        layer = (byte)readByteOperand();
                        continue;

                    // The sound operand is consumed even when sound is off. The player is created
                    // on first use.
                    case 5:
                        n = readByteOperand();
                        if(!CGame.soundOn){
                            continue;
                        }
                        if(CGame.soundManager == null){
                            CGame.soundManager = new SoundPlayer();
                        }
                        CGame.soundManager.play(n);
                        continue;

                    // Logical OR of two values, stored as 0 or 1 in the register and in flag.
                    case 6:
                        reg = code[pc++];
                        flag = (((paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]) == 0) && (resolveOperand(reg) == 0)) ? 0 : 1;
                        storeOperand(reg, flag);
                        continue;

                    // Logical NOT: 1 when the register is 0, else 0.
                    case 7:
                        reg = code[pc++];
                        flag = (resolveOperand(reg) == 0) ? 1 : 0;
                        storeOperand(reg, flag);
                        continue;

                    // Logical AND of two values, stored as 0 or 1.
                    case 8:
                        reg = code[pc++];
                        flag = (((paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]) != 0) && (resolveOperand(reg) != 0)) ? 1 : 0;
                        storeOperand(reg, flag);
                        continue;

                    // Non-negative random value from 0 to n - 1 for a positive operand n.
                    case 9:
                        storeOperand(code[pc++], (random.nextInt() & 0x7FFFFFFF) % readByteOperand());
                        continue;

                    // Loads another level and yields. The actor table is rebuilt, so this actor is
                    // no longer in it afterwards.
                    case 11:
                        loadLevel(readByteOperand(), actorId);
                        return false;

                    // Both operands are text indices offset by 2. A '|' is appended after the
                    // added text unless that text is exactly "|".
                    case 13:
                        // append one text to another, separated by '|'
                        n = readByteOperand() - 2;
                        i = readByteOperand() - 2;
                        sb = new StringBuffer(getText(n));
                        text = new String(getText(i));
                        if(!text.equals("|")){
                            text = text + "|";
                        }
                        sb.append(text);
                        setText(n, sb.toString());
                        continue;

                    // Sets the display mode from a literal or register byte.
                    case 14:
                        GameBase.displayMode = (byte)(paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]);
                        continue;

                    // Feeds the actor's position to updateCamera. In spawn mode 1 or 5, a move
                    // beyond the limits since the last call marks a pending load, and a pending
                    // refresh snaps the scroll straight to the actor. Setting positioned enables
                    // drawing in prepareDraw.
                    case 15:
                        nowX = worldX << 7;
                        nowY = worldY << 7;
                        updateCamera();
                        if((spawnMode == 1) || (spawnMode == 5)){
                            if((Math.abs(lastX - nowX) > (moveLimitX << 7)) ||
                                    (Math.abs(lastY - nowY) > (moveLimitY << 7)) ||
                                    (pendingLoad == true)){
                                pendingLoad = true;
                            }
                            
                            if(needsRefresh == true){
                                scrollX = (nowX - originX) >> 7;
                                scrollY = (nowY - originY) >> 7;
                                cameraMoved = true;
                                needsRefresh = false;
                            }
                            
                            lastX = nowX;
                            lastY = nowY;
                        }

                        positioned = true;
                        continue;

                    case 16:
                        mapFileName = readString();
                        continue;

                    // Absolute jump when flag differs from the operand.
                    case 19:
                        n = readByteOperand();
                        i = readUnsignedShort();
                        if(flag != n){
                            pc = i;
                            jumpTarget = pc;
                        }
                        continue;

                    // After the value comes a count, then pairs of a 16-bit key and an offset
                    // relative to p1, the position after the count. When no key matches, pc ends
                    // just past the last pair.
                    case 20:
                        // jump to the entry whose key matches the value
                        n = readByteOperand();
                        i = readShortOperand();
                        p1 = pc;
                        for(k = 0; k < i; k++){
                            if(n == readShortOperand()){
                                pc = p1 + readShortOperand();
                                jumpTarget = pc;
                                break;
                            }

                            pc += 2;
                        }
                        continue;

                    // Stores a 32-bit value in a register.
                    case 21:
                        storeOperand(code[pc++], readIntOperand());
                        continue;

                    // Signed 16-bit relative jump counted from the high byte's position: offset 10
                    // read at positions 40 and 41 lands at 51.
                    case 22:
                        i = (code[pc++] & 0xFF) | (code[pc] << 8);
                        pc += i;
                        jumpTarget = pc;
                        continue;

                    // Stops rendering and ends this actor; updateActors returns at once.
                    case 24:
                        CGame.rendering = false;
                        return true;

                    // Stores the position in 1/64-tile units.
                    case 28:
                        storeOperand(code[pc++], fixedToTileX(subpixelX));
                        continue;

                    case 29:
                        storeOperand(code[pc++], fixedToTileY(subpixelY));
                        continue;

                    // The spawn mode is a raw byte and is never resolved through a register.
                    case 30:
                        spawnMode = code[pc++];
                        continue;

                    // Draws a mode 4 item: the slot operand is reduced by 2, then come flags and
                    // the horizontal and vertical alignment.
                    case 31:
                        n = readByteOperand() - 2;
                        k = readByteOperand();
                        drawAligned(4, readByteOperand(), readByteOperand(), n, k);
                        continue;

                    // Two operands are packed into one slot value, the second shifted four bits: 3
                    // and 2 give 35.
                    case 32:
                        k = readByteOperand();
                        n = readByteOperand() | (readByteOperand() << 4);
                        drawAligned(5, readByteOperand(), readByteOperand(), n, k);
                        continue;

                    // Stores the current cell column or row in a register and in flag.
                    case 33:
                        storeOperand(code[pc++], flag = cellX);
                        continue;

                    case 34:
                        storeOperand(code[pc++], flag = cellY);
                        continue;

                    case 35:
                        Globals.loadKeyMap((byte)readByteOperand());
                        continue;

                    // flag becomes 1 when the save succeeds, 0 otherwise.
                    case 38:
                        flag = saveRecords() ? 1 : 0;
                        continue;

                    // flag becomes 1 when the load succeeds, 0 otherwise.
                    case 39:
                        flag = loadSave() ? 1 : 0;
                        continue;

                    // 0 stops all sounds and turns sound off; any other value turns it on.
                    case 41:
                        if(readByteOperand() == 0){
                            if(CGame.soundManager != null){
                                CGame.soundManager.stopAll();
                            }
                            CGame.soundOn = false;
                            continue;
                        }
                        CGame.soundOn = true;
                        continue;

                    // Converts the pointer into this actor's space, adding the scroll for
                    // world-space actors and removing the anchor, and stores it in 1/64-tile
                    // units.
                    case 45:
                        reg = code[pc++];
                        reg2 = code[pc++];
                        i = pointerX;
                        j = pointerY;
                        if(worldSpace == 0){
                            i += scrollX;
                            j += scrollY;
                        }

                        i -= anchorX;
                        j -= anchorY;
                        storeOperand(reg, fixedToTileX(i << 7));
                        storeOperand(reg2, fixedToTileY(j << 7));
                        continue;

                    // Stores the first and last visible map columns with one column of margin:
                    // with scrollX 40, cellW 16 and viewWidth 240, that gives 1 and 18.
                    case 47:
                        reg = code[pc++];
                        reg2 = code[pc++];
                        storeOperand(reg, scrollX / cellW - 1);
                        storeOperand(reg2, (scrollX + viewWidth) / cellW + 1);
                        continue;

                    // Chooses which texts saveRecords and loadSave carry: the first index offset
                    // by 2, then the count.
                    case 50:
                        saveStartIndex = readByteOperand() - 2;
                        saveRecordCount = readByteOperand();
                        continue;

                    // Stores the character at position n of a text, or 0 when n is out of range.
                    case 52:
                        reg = code[pc++];
                        i = readByteOperand() - 2;
                        n = readByteOperand();
                        if((textLength(i) > n) && (n >= 0)){
                            storeOperand(reg, textChars[textStarts[i] + n]);
                            continue;
                        }
                        storeOperand(reg, 0);
                        continue;

                    // Writes one character into a text: the character first, then the text index
                    // offset by 2, then the position.
                    case 53:
                        ch = (char)readByteOperand();
                        setChar(readByteOperand() - 2, readByteOperand(), ch);
                        continue;

                    // Given the same cell count and step as advanceAnimation (the fourth operand
                    // is ignored), it returns 0 for another animation. While the countdown is
                    // above 1 it returns the current cell number; on a cell's last call, the next
                    // cell number, or 0 at wrap. With count 4, step 2, offset 4 and countdown 1,
                    // the result is 3.
                    case 67:
                        p1 = readByteOperand();
                        p2 = readByteOperand();
                        p3 = readByteOperand();
                        readByteOperand();
                        if(p1 != lastAnim){
                            flag = 0;
                            continue;
                        }
                        
                        if(animRemaining > 1){
                            flag = animOffset / p3;
                            continue;
                        }
                        
                        if((animOffset + p3) >= (p2 * p3)){
                            flag = 0;
                            continue;
                        }
                        
                        flag = (animOffset / p3) + 1;
                        continue;

                    // Bitwise AND; the result also goes to flag.
                    case 68:
                        reg = code[pc++];
                        flag = resolveOperand(reg) & (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]);
                        storeOperand(reg, flag);
                        continue;

                    // Logical right shift, filling with zeros.
                    case 70:
                        reg = code[pc++];
                        storeOperand(reg, resolveOperand(reg) >>> (paramMode != 0 ? resolveOperand(code[pc++]) : code[pc++]));
                        continue;

                    // Adds an unsigned byte to stepCount to allow more sorting passes this frame.
                    case 73:
                        stepCount += code[pc++] & 0xFF;
                        continue;

                    case 75:
                        flag = visible;
                        continue;

                    // Writes '|' at the start of the text, adds a terminator when there is room,
                    // and marks its cache entry stale.
                    case 79:
                        // reset a text to a single '|'
                        i = readByteOperand() - 2;
                        j = textStarts[i];
                        textChars[j] = 124;
                        j++;
                        if(j < textStarts[i + 1]){
                            textChars[j] = 0;
                        }
                        textCache[i] = -1;
                        continue;

                    // Copies characters up to a zero or the end of the source text, adds a
                    // terminator when there is room in the destination, and marks the
                    // destination's cache entry stale.
                    case 80:
                        // copy one text over another
                        i = readByteOperand() - 2;
                        j = readByteOperand() - 2;
                        end = textStarts[j + 1];
                        k = textStarts[i];
                        for(n = textStarts[j]; (n < end) && (textChars[n] != 0); n++){
                            textChars[k] = textChars[n];
                            k++;
                        }
                        if(k < textStarts[i + 1]){
                            textChars[k] = 0;
                        }
                        textCache[i] = -1;
                        continue;

                    // Stores an image's width in 1/64-tile units.
                    case 83:
                        storeOperand(code[pc++], fixedToTileX(imageWidth(readByteOperand() - 2) << 7));
                        continue;

                    case 84:
                        flag = Globals.selectedIndex;
                        storeOperand(code[pc++], flag);
                        continue;

                    // Sets this actor's depth band; operand 1 gives 65536.
                    case 86:
                        spawnValue = readByteOperand() << 16;
                        continue;

                    case 87:
                        reg = code[pc++];
                        reg2 = code[pc++];
                        storeOperand(reg, mapWidth);
                        storeOperand(reg2, mapHeight);
                        continue;

                    case 95:
                        reg = code[pc++];
                        reg2 = code[pc++];
                        storeOperand(reg, viewWidth);
                        storeOperand(reg2, viewHeight);
                        continue;

                    // Remainder by the operand; a zero divisor leaves the register unchanged.
                    case 97:
                        reg = code[pc++];
                        i = readByteOperand();
                        if(i == 0){
                            continue;
                        }
                        storeOperand(reg, resolveOperand(reg) % i);
                        continue;

                    case 117:
                        GameBase.effectMode = (byte)readByteOperand();
                        continue;

                    // Stores the clock in milliseconds, masked to a non-negative int, in flag.
                    case 120:
                        flag = (int)(System.currentTimeMillis() & 0x7FFFFFFFL);
                        continue;

                    // Advances and draws the animation without yielding.
                    case 123:
                        advanceAnimation(false);
                        continue;

                    case 124:
                        textFile = readString();
                        loadTextFile(textFile);
                        continue;

                    // Freezes the given frame at the actor's position as a mover, reusing a free
                    // mover slot or claiming a new one up to 64. A new slot reserves a placeholder
                    // queue entry, and queueActor adds the mover. targetIndex becomes the
                    // complemented index, so registers 128 and up then read as 0 and ignore
                    // writes.
                    case 125:
                        k = readByteOperand();
                        p1 = readByteOperand();
                        p3 = -1;

                        updateBounds((short)k);

                        for(p2 = 0; p2 < moverCount; p2++){
                            if(movers[p2] == null){
                                p3 = p2;
                                break;
                            }
                        }

                        if(p3 == -1){
                            // allocate mover slot
                            if(moverCount >= 64){
                                continue;
                            }
                            
                            p3 = moverCount;

                            // last in queue
                            queue[(moverCount + actorCount)] = -9999;
                            
                            moverCount++;
                        }

                        movers[p3] = new Mover(
                                boundLeft,
                                boundRight,
                                boundTop,
                                boundBottom,
                                worldX,
                                worldY,
                                frameIndex,
                                p1 << 16);
                        queueActor(~p3);
                        targetIndex = (short)(~p3);
                        continue;

                    // Replaces the image table with a new one of the given size.
                    case 134:
                        images = new Image[readByteOperand()];
                        continue;

                    // Loads an image resource into the current slot, clearing the old entry first.
                    case 136:
                        path = "/" + readString();
                        i = imageIndex;
                        images[i] = null;
                        images[i] = loadImage(path, null);
                        continue;

                    // Draws the current slot's image with the given horizontal and vertical
                    // alignment.
                    case 138:
                        drawImage(imageIndex, readByteOperand(), readByteOperand());
                        continue;

                    case 146:
                        textCache[readShortOperand() - 2] = -1;
                        continue;

                    // Sets flag from textTest over two texts, each offset by 2, with the last
                    // operand scaled by the tile width.
                    case 147:
                        flag = textTest(readByteOperand(), readByteOperand() - 2, readByteOperand() - 2, readByteOperand() * tileWidth);
                        continue;

                    // The sub-command and four operands are always read, all one byte. Results are
                    // written to the registers named by those operand bytes, reached by stepping
                    // back from pc: pc-4 is p1's byte, pc-3 is p2's, pc-2 is p3's and pc-1 is
                    // p4's. A negative sub-command does nothing.
                    case 163:
                        n = readByteOperand();
                        p1 = readByteOperand();
                        p2 = readByteOperand();
                        p3 = readByteOperand();
                        p4 = readByteOperand();
                        if(n < 0){
                            continue;
                        }
                        
                        switch(n){
                        case 0:
                            board = new PhysicsBoard();
                            continue;
                            
                        case 1:
                            board = null;
                            continue;
                        
                        case 2:
                            board.tick(p1, p2, p3);
                            continue;

                        case 3:
                            board.setScoreAccum(p1);
                            continue;

                        // Writes X and Y + 10 to the p2 and p3 registers. p4 gets 3 when an effect
                        // is active for index 0, else 0; then 1 if the status is positive,
                        // otherwise 2 if a pending event is consumed.
                        case 4:
                            storeOperand(code[pc - 3], board.getScreenX(p1));
                            storeOperand(code[pc - 2], board.getScreenY(p1) + 10);
                            if((board.getEffectKind() != -1) && (p1 == 0)){
                                storeOperand(code[pc - 1], 3);
                            }else{
                                storeOperand(code[pc - 1], 0);
                            }
                            
                            if(board.getStatus(p1) > 0){
                                storeOperand(code[pc - 1], 1);
                                continue;
                            }
                            
                            if(board.consumePendingEvent() == 1){
                                storeOperand(code[pc - 1], 2);
                            }
                            continue;

                        case 5:
                            flag = board.removeAt(p1);
                            continue;
                            
                        case 6:
                            flag = (int)board.getRotation(p1);
                            continue;

                        case 8:
                            flag = board.getEventCode();
                            continue;

                        // Stores the packed state in the p1 register and the last pattern in the
                        // p2 register.
                        case 9:
                            storeOperand(code[pc - 4], board.packState());
                            storeOperand(code[pc - 3], board.getLastPattern());
                            continue;

                        case 10:
                            board.setDemoMode(p1 != 0);
                            continue;

                        case 11:
                            board.configure(p1, p2, 1, p3, p4);
                            continue;

                        // Updates particles and stores their count in flag and in the p3 register.
                        case 12:
                            board.updateParticles(p1, p2);
                            flag = board.getParticleCount();
                            storeOperand(code[pc - 2], flag);
                            continue;

                        // Stores frame, colour and status for index p1 in the p2, p3 and p4
                        // registers; flag gets the effect kind.
                        case 13:
                            storeOperand(code[pc - 3], board.getFrame(p1));
                            storeOperand(code[pc - 2], board.getColor(p1));
                            storeOperand(code[pc - 1], board.getStatus(p1));
                            flag = board.getEffectKind();
                            continue;
                            
                        // Pauses or resumes and restarts the board, then generates a new board
                        // when p2 is 1.
                        case 14:
                            board.setPaused(p1 != 0);
                            board.restart(p1, p2, p3);
                            if(p2 == 1){
                                board.generateBoard();
                            }
                            continue;

                        case 15:
                            board.setRegenerate(p1 != 0, p2);
                            board.setEnabledKinds(p3);
                            continue;

                        case 16:
                            board.setMode(p1, p2);
                            continue;

                        // Stores the score accumulator in flag and in the p1 register.
                        case 17:
                            flag = board.getScoreAccum();
                            storeOperand(code[pc - 4], flag);
                            continue;

                        case 18:
                            board.setBonusEnabled(p1 != 0);
                            continue;

                        case 19:
                            board.setSymbolCount(p1);
                            continue;

                        case 20:
                            board.setPausedState(p1 != 0);
                            continue;

                        case 21:
                            board.spawnRandom(p1, p2);
                            continue;

                        case 23:
                            board.setStart(p1, p2);
                            continue;

                        case 24:
                            board.setPlayer(p1, p2, p4);
                            continue;

                        case 25:
                            board.decreaseSpeed(p1);
                            continue;

                        case 26:
                            board.spawnMany(p1, p2, 0);
                            continue;

                        default:
                            continue;
                        }

                    case 165:
                        flag = Globals.lastKey;
                        continue;

                    // Sets map cell (x, y) to a value sign-extended from one byte, then flags the
                    // camera so the tile layer is committed.
                    case 180:
                        i = readByteOperand();
                        j = readByteOperand();
                        k = readByteOperand();
                        n = i + (j * mapStride);
                        if(useByteCells){
                            cellBytes[n] = (byte)k;
                        }else{
                            cellShorts[n] = (short)(byte)k;
                        }
                        
                        cameraMoved = true;
                        continue;

                    // Reads map cell (x, y) into flag from whichever cell array is in use.
                    case 181:
                        n = readByteOperand() + (readByteOperand() * mapStride);
                        if(useByteCells){
                            flag = cellBytes[n];
                            continue;
                        }
                        flag = cellShorts[n];
                        continue;

                    // Re-enables progress reporting.
                    case 225:
                        GameBase.ready = true;
                        continue;

                    case 229:
                        transparentColor = readIntOperand();
                        continue;

                    // The operand's value, not its byte, names the register that receives the
                    // animation offset; flag gets it too.
                    case 238: 
                        storeOperand(readByteOperand(), animOffset);
                        flag = animOffset;
                        continue;

                    // The operand byte is skipped so decoding stays aligned.
                    case 240:
                        // sub-opcode byte is read and ignored
                        pc++;
                        continue;

                    // Debug output: sub-command 2 prints a string and 3 prints this actor's id
                    // with a number.
                    case 255:
                        // debug
                        switch(code[pc++] & 0xFF){
                        case 2:
                            System.err.println(readString());
                            continue;

                        case 3:
                            i = readByteOperand();
                            System.err.println("ObjID: " + actorId + "   Break " + i);
                            continue;

                        default:
                            continue;
                        }

                    default:
                        continue;
                    }

                default:
                    continue;
                }
            }

        }catch(Exception  e){
        	// Any failure while running the script stops rendering, and the true result makes
        	// updateActors drop the actor.
        	e.printStackTrace();
            CGame.rendering = false;
            return true;
        }
    }
}
