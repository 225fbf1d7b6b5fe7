/*
 * Loads a sprite sheet from a .bin resource, then the PNG images it refers to, and draws single
 * frames clipped to the screen. load fills regions with regionCount entries of five bytes and
 * frameInfo with frameCount records of four bytes; in the file both tables are stored field by
 * field.
 * Unless fontFlag is set, load also rebuilds GameBase.glyphLayouts. The constructor calls load
 * before loadImages, because the image count and mask indices come from the header. paintFrame
 * reads a frame record, follows its index to an entry in regions, and draws that entry from the
 * matching image.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FontSource 
{
    private byte[] regions;

    private byte[] frameInfo;

    int regionCount;
    int frameCount;

    private int imageCount;

    private int[] imageMaskBits;

    private Image[] images;

    private String baseName;

    public static boolean loaded =false;

    private void load(String name, boolean fontFlag)
    {
        int[] layoutOffsets;
        int indexCount = 0;

        try {
            layoutOffsets = null;
            indexCount = 0;
            baseName = name;

            InputStream stream = GameBase.openResource(name + ".bin");
            // first header byte is not used
            stream.read();
            // The second header byte sets ScriptActor.frameTick.
            ScriptActor.frameTick = (short) (stream.read() & 0xff);

            regionCount = GameBase.readInt(stream);
            frameCount = GameBase.readInt(stream);
            // imageCount is one unsigned byte, so there are at most 255 images; each image's int
            // in imageMaskBits selects a bit of GameBase.imageMask.
            imageCount = stream.read();

            imageMaskBits = new int[imageCount];
            stream.read();
            for (int i = 0; i < imageCount; i++)
            {
                imageMaskBits[i] = GameBase.readInt(stream);
            }
            
            // Only the low seven bits count. With zero, layoutOffsets stays null and the layout
            // loop below does nothing.
            indexCount = stream.read() & 127;
            if (indexCount != 0) 
            {
                layoutOffsets = new int[indexCount];
                for (int i = 0; i < indexCount; i++) 
                {
                    layoutOffsets[i] = GameBase.readInt(stream);
                }
            }

            // The file stores each of the five fields as a run of regionCount bytes; the loop
            // below transposes them, so field i of entry j sits at j * 5 + i.
            regions = new byte[regionCount * 5];

            frameInfo = new byte[frameCount * 4];

            byte[] rowBuffer;

            rowBuffer = new byte[(frameCount > regionCount) ? frameCount : regionCount];

            for (int i = 0; i < 5; i++)
            {
                GameBase.readBytes(stream, rowBuffer, 0, regionCount);

                for (int j = 0; j < regionCount; j++)
                {
                    regions[j * 5 + i] = rowBuffer[j];
                }
            }
            for (int i = 0; i < 4; i++)
            {
                GameBase.readBytes(stream, rowBuffer, 0, frameCount);

                for (int j = 0; j < frameCount; j++)
                {
                    frameInfo[j * 4 + i] = rowBuffer[j];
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
                GameBase.glyphLayouts[i] = new TextLayout(this, layoutOffsets[i]);
            }
            
        }
        catch (Exception e) 
        {
        }

    }

    public FontSource(String s, boolean b) 
    {
        load(s, b);
        // images is sized after load so it matches imageCount; if load threw before the header was
        // read, imageCount is still zero.
        images = new Image[imageCount];
        loadImages();
    }

    public void loadImages() 
    {
        // First pass: drop images whose mask bit is clear, unless the offset is 65535, and count
        // the ones still to be fetched.
        int pendingCount = 0;
        for (int i = 0; i < imageCount; ++i) 
        {
            if ((GameBase.imageMask & 1 << imageMaskBits[i]) == 0 && imageMaskBits[i] != 65535) 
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

        for (int i = 0; i < imageCount; ++i) 
        {
            if ((GameBase.imageMask & 1 << imageMaskBits[i]) != 0 || imageMaskBits[i] == 65535) 
            {
                String fileName = baseName + i + ".png";
                int progress;
                if (ownsLoading) {
                    // An owning load reports 0 to 99, so i 3 of 10 gives 30; a nested one maps
                    // into 20 to 39, giving 26 for the same image.
                    progress = 100 * i / imageCount;
                } else {
                    progress = 20 + 20 * i / imageCount;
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
        // 0x234 = 564, so the entry starts at byte 2820 of regions.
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
        return frameInfo[offset + 3] >> 4 & 0x3;
    }

    public int getFrameWidth(int frame)
    {
        return regions[getDataOffset(frame) + 2] & 0xFF;
    }

    public int getFrameHeight(int frame) 
    {
        return regions[getDataOffset(frame) + 3] & 0xFF;
    }

    public void paintFrame(Graphics graphics, int frame, int baseX, int baseY, boolean flip)
    {
        final int screenWidth = GameBase.screenWidth;
        final int screenHeight = GameBase.screenHeight;
        int dataOffset = getDataOffset(frame);

        int width = (regions[dataOffset + 2] & 0xFF);
        int height = (regions[dataOffset + 3] & 0xFF);
        int flipType = getFlip(frame);

        if (width <= 0) 
        {
            return;
        }
       
        final int finalWidth = width;
        final int finalHeight = height;

        int offsetX = getOffsetX(frame);
        int offsetY = getOffsetY(frame);

        int imageIndex = regions[dataOffset + 4] & 0xFF;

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
        int uOffset = regions[dataOffset + 0] & 0xFF;
        int vOffset = regions[dataOffset + 1] & 0xFF;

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
