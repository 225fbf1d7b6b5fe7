/*
 * Loads a sprite sheet from a .bin resource, then the PNG images it refers to, and draws single
 * frames clipped to the screen. load fills pixelData with width entries of five bytes and
 * frameInfo with height records of four bytes; in the file both tables are stored field by field.
 * Unless fontFlag is set, load also rebuilds GameBase.glyphLayouts. The constructor calls load
 * before loadImages, because the image count and mask indices come from the header. paintFrame
 * reads a frame record, follows its index to an entry in pixelData, and draws that entry from the
 * matching image.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FontSource 
{
    private byte[] pixelData;

    private byte[] frameInfo;

    int width;
    int height;

    private int frameCount;

    private int[] frameOffsets;

    private Image[] images;

    private String baseName;

    public static boolean loaded =false;

    private void load(String name, boolean fontFlag)
    {
        int[] tempArray;
        int indexCount = 0;

        try {
            tempArray = null;
            indexCount = 0;
            baseName = name;

            InputStream stream = GameBase.openResource(name + ".bin");
            // first header byte is not used
            stream.read();
            int version = stream.read() & 0xff;
            // The second header byte also sets ScriptActor.frameTick.
            ScriptActor.frameTick = (short) (version);

            width = GameBase.readInt(stream);
            height = GameBase.readInt(stream);
            // frameCount is one unsigned byte, so there are at most 255 images; each image's int
            // in frameOffsets selects a bit of GameBase.imageMask.
            frameCount = stream.read();

            frameOffsets = new int[frameCount];
            stream.read();
            for (int i = 0; i < frameCount; i++)
            {
                int offset = GameBase.readInt(stream);
                frameOffsets[i] = offset;
            }
            
            // Only the low seven bits count. With zero, tempArray stays null and the layout loop
            // below does nothing.
            indexCount = stream.read() & 127;
            if (indexCount != 0) 
            {
                tempArray = new int[indexCount];
                for (int i = 0; i < indexCount; i++) 
                {
                    tempArray[i] = GameBase.readInt(stream);
                }
            }

            // The file stores each of the five fields as a run of width bytes; the loop below
            // transposes them, so field i of entry j sits at j * 5 + i.
            pixelData = new byte[width * 5];

            frameInfo = new byte[height * 4];

            byte[] rowBuffer;

            rowBuffer = new byte[(height > width) ? height : width];

            for (int i = 0; i < 5; i++)
            {
                GameBase.readBytes(stream, rowBuffer, 0, width);

                for (int j = 0; j < width; j++)
                {
                    pixelData[j * 5 + i] = (byte) rowBuffer[j];
                }
            }
            for (int i = 0; i < 4; i++)
            {
                GameBase.readBytes(stream, rowBuffer, 0, height);

                for (int j = 0; j < height; j++)
                {
                    frameInfo[j * 4 + i] = (byte) rowBuffer[j];
                }
            }
            stream.close();
            stream = null;

            // A font load stops here and leaves glyphLayouts untouched.
            if (fontFlag)
                return;

            // Otherwise the shared glyph state is reset and one TextLayout is built per header
            // offset, each bound to this source.
            GameBase.resetGlyphs();

            GameBase.glyphLayouts = null;
            GameBase.glyphLayouts = new TextLayout[indexCount];

            for (int i = 0; i < indexCount; i++) 
            {
                GameBase.glyphLayouts[i] = new TextLayout(this, (int) tempArray[i]);
            }
            
        }
        catch (Exception e) 
        {
        }

    }

    public FontSource(String s, boolean b) 
    {
        load(s, b);
        // images is sized after load so it matches frameCount; if load threw before the header was
        // read, frameCount is still zero.
        images = new Image[frameCount];
        loadImages();
    }

    public void loadImages() 
    {
        // First pass: drop images whose mask bit is clear, unless the offset is 65535, and count
        // the ones still to be fetched.
        int pendingCount = 0;
        for (int i = 0; i < frameCount; ++i) 
        {
            if ((GameBase.imageMask & 1 << frameOffsets[i]) == 0 && frameOffsets[i] != 65535) 
            {
                images[i] = null;
            } 
            else if (images[i] == null) 
            {
                ++pendingCount;
            }
        }

        // Only the outermost caller owns GameBase.loading; a nested load leaves the flag and
        // progress reset to whoever set it.
        boolean ownsLoading = false;
        if (!GameBase.loading) 
        {
            ownsLoading = true;
            GameBase.loading = true;
            if (pendingCount != 0) {
                ScriptActor.reportProgress(0);
            }
        }

        for (int i = 0; i < frameCount; ++i) 
        {
            if ((GameBase.imageMask & 1 << frameOffsets[i]) != 0 || frameOffsets[i] == 65535) 
            {
                String fileName = baseName + i + ".png";
                int progress;
                if (ownsLoading) {
                    // An owning load reports 0 to 99, so i 3 of 10 gives 30; a nested one maps
                    // into 20 to 39, giving 26 for the same image.
                    progress = 100 * i / frameCount;
                } else {
                    progress = 20 + 20 * i / frameCount;
                }

                if (pendingCount != 0) {
                    ScriptActor.reportProgress(progress);
                }

                // Images already loaded are kept, so calling loadImages again after a mask change
                // fetches only the missing ones.
                if (images[i] == null) {
                    images[i] = GameBase.loadImage(fileName, null);
                }
            }
        }

        if (ownsLoading) {
            GameBase.loading = false;
            GameBase.progressDone = false;
        }

    }

    int getDataOffset(int frame)
    {
        int offset = frame * 4;
        // Bytes 2 and 3 are read little-endian: 0x34 and 0x12 give 0x1234, which is reduced to
        // 0x234 = 564, so the entry starts at byte 2820 of pixelData.
        frame = frameInfo[offset + 2] & 0xff | frameInfo[offset + 3] << 8;
        // only the low 12 bits form the entry index
        frame &= 0xFFF;

        return (frame * 5);
    }

    public int getOffsetX(int frame) 
    {
        int offset = frame * 4;
        frame = frameInfo[offset] & 0xFF;
        // Bit 6 of byte 3 is the sign of the X byte: 0x05 with the bit set becomes -251 and is
        // returned as 251; without the bit the result is -5.
        if ((frameInfo[offset + 3] & 0x40) != 0)
        {
            frame |= 0xFFFFFF00;
        }
        return -frame;
    }

    public int getOffsetY(int frame) 
    {
        int offset = frame * 4;
        frame = frameInfo[offset + 1] & 0xFF;
        // Bit 7 of byte 3 does the same for Y.
        if ((frameInfo[offset + 3] & 0x80) != 0)
        {
            frame |= 0xFFFFFF00;
        }
        return -frame;
    }

    public int getFlip(int frame) 
    {
        int offset = frame * 4;
        // Bits 4 and 5 of byte 3 give the flip code 0 to 3, which paintFrame maps to a Sprite
        // transform.
        int val = frameInfo[offset + 3] >> 4 & 0x3;
        return val;
    }

    public int getFrameWidth(int frame)
    {
        int offset = getDataOffset(frame);
        int size = pixelData[offset + 2] & 0xFF;
        return size;
    }

    public int getFrameHeight(int frame) 
    {
        int offset = getDataOffset(frame);
        int size = pixelData[offset + 3] & 0xFF;
        return size;
    }

    public void paintFrame(Graphics graphics, int frame, int baseX, int baseY, boolean flip)
    {
        final int screenWidth = GameBase.screenWidth;
        final int screenHeight = GameBase.screenHeight;
        int dataOffset = getDataOffset(frame);

        int width = (pixelData[dataOffset + 2] & 0xFF);
        int height = (pixelData[dataOffset + 3] & 0xFF);
        int flipType = getFlip(frame);

        if (width <= 0) 
        {
            return;
        }
       
        final int finalWidth = width;
        final int finalHeight = height;

        int offsetX = getOffsetX(frame);
        int offsetY = getOffsetY(frame);

        int imageIndex = pixelData[dataOffset + 4] & 0xFF;

        // Frames whose image was dropped by the mask, or failed to load, are skipped.
        if (images[imageIndex] == null) {
            return;
        }
        int posX = baseX + offsetX;
        int posY = baseY + offsetY;
        int clipX = posX;
        int clipY = posY;
        // The clip is cut to the screen: posX -4 with width 20 leaves a clip from 0 with width 16,
        // and clipX 230 with width 20 on a 240-wide screen leaves 10.
        if (posX < 0) 
        {
            width += posX;
            clipX = 0;
        }
        if (posY < 0) 
        {
            height += posY;
            clipY = 0;
        }

        if (clipY + height > screenHeight) 
        {
            height = screenHeight - clipY;
        }
        if (clipX + width > screenWidth) {
            width = screenWidth - clipX;
        }

        graphics.setClip(clipX, clipY, width, height);

        // Bytes 0 and 1 give the entry's position inside the image. Unflipped, the whole image is
        // shifted so that position lands at posX, posY, and the clip hides the rest.
        int uOffset = pixelData[dataOffset + 0] & 0xFF;
        int vOffset = pixelData[dataOffset + 1] & 0xFF;

        if (flipType == 0) 
        {
            graphics.drawImage(images[imageIndex], posX - uOffset, posY - vOffset, 0);
        } 
        else 
        {
            switch (flipType) {
                case 1:
                    flipType = Sprite.TRANS_MIRROR;
                    break;
                case 2:
                    flipType = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 3:
                    flipType = Sprite.TRANS_ROT180;
                    break;
            }
            // Flipped entries go through drawRegion with the unclipped size, since the transform
            // works on the whole region; the clip set above still limits what shows.
            graphics.drawRegion(images[imageIndex], uOffset, vOffset, finalWidth, finalHeight, flipType, posX, posY, 0);
        }
    }
}
