/*
 * Draws text from a bitmap font. The font resource holds a table of six-byte glyph records
 * followed by one image atlas. The constructor reads the whole resource, fills a 256-entry table
 * indexed by character code, and builds the atlas from the remaining bytes. drawString checks the
 * anchor and uses measureString to shift the start point. drawGlyphs then draws each glyph through
 * a clip that exposes only that glyph's cell of the atlas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private Image image;
    /**
     * Indexed by character code 0 to 255. Each row holds atlas x, atlas y, width, height and
     * vertical offset; a null row means the font has no glyph for that code.
     */
    private int[][] glyphTable;
    /**
     * Extra pixels added after every glyph, and subtracted once at the end of measureString.
     */
    private int spacing;
    private int height;
    
    private BitmapFont(final String name, final int height) throws IOException {
        this.spacing = 1;
        this.height = height;
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(name);
        if (resourceAsStream == null) {
            throw new IOException();
        }
        int available = 0;
        try {
            available = resourceAsStream.available();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        final byte[] array = new byte[available];
        try {
            new DataInputStream(resourceAsStream).readFully(array);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            if (resourceAsStream != null) {
                resourceAsStream.close();
            }
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        // Six-byte glyph records precede the embedded PNG image.
        this.glyphTable = new int[256][];
        // Each pass consumes one record: byte 0 is the character code and bytes 1 to 5 fill that
        // row, and a later record for the same code overwrites an earlier one. The loop stops at
        // the first 6-byte-aligned offset that starts the image signature, so the file must
        // contain the signature at such an offset; with two records, offset ends at 12.
        int offset;
        for (offset = 0; (array[offset] & 0xFF) != 0x89 || (array[offset + 1] & 0xFF) != 0x50 || (array[offset + 2] & 0xFF) != 0x4E || (array[offset + 3] & 0xFF) != 0x47; offset += 6) {
            final int ch = array[offset] & 0xFF;
            this.glyphTable[ch] = new int[5];
            this.glyphTable[ch][0] = (array[offset + 1] & 0xFF);
            this.glyphTable[ch][1] = (array[offset + 2] & 0xFF);
            this.glyphTable[ch][2] = (array[offset + 3] & 0xFF);
            this.glyphTable[ch][3] = (array[offset + 4] & 0xFF);
            this.glyphTable[ch][4] = (array[offset + 5] & 0xFF);
        }
        final byte[] imageData = new byte[available - offset];
        System.arraycopy(array, offset, imageData, 0, available - offset);
        this.image = Image.createImage(imageData, 0, imageData.length);
    }
    
    public static BitmapFont loadFont(final String name, final int height) throws IOException {
        return new BitmapFont(name, 15);
    }
    
    public final void drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        // Any IllegalArgumentException or NullPointerException raised inside is caught and
        // ignored, so an invalid anchor or null text draws nothing.
        try {
            // Exactly one horizontal and one vertical anchor are accepted.
            switch (anchor & Graphics.RIGHT | anchor & Graphics.LEFT | anchor & Graphics.HCENTER) {
                case Graphics.HCENTER:
                case Graphics.LEFT:
                case Graphics.RIGHT: {
                    switch (anchor & Graphics.TOP | anchor & Graphics.BOTTOM | anchor & Graphics.VCENTER) {
                        case Graphics.VCENTER:
                        case Graphics.TOP:
                        case Graphics.BOTTOM: {
                            // Example: HCENTER | VCENTER with a 41-pixel string and height 15
                            // gives offsetX -20 and offsetY -7, so the text is centred on (x, y).
                            final int width = this.measureString(text);
                            int offsetX = 0;
                            if ((anchor & Graphics.RIGHT) != 0) {
                                offsetX = -width;
                            }
                            else if ((anchor & Graphics.HCENTER) != 0) {
                                offsetX = -(width >> 1);
                            }
                            int offsetY = 0;
                            if ((anchor & Graphics.BOTTOM) != 0) {
                                offsetY = -this.height;
                            }
                            else if ((anchor & Graphics.VCENTER) != 0) {
                                offsetY = -(this.height >> 1);
                            }
                            this.drawGlyphs(graphics, text, x + offsetX, y + offsetY, this.spacing);
                            return;
                        }
                        default: {
                            throw new IllegalArgumentException();
                        }
                    }
                }
                default: {
                    throw new IllegalArgumentException();
                }
            }
        }
        catch (IllegalArgumentException ex) {}
        catch (NullPointerException ex2) {}
    }
    
    private void drawGlyphs(final Graphics graphics, final String str, final int x, final int y, final int spacing) {
        // The caller's clip is saved here and restored after the loop, because each glyph narrows
        // the clip to its own cell.
        final int[] clip = new int[4];
        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
        int position = 0;
        for (int i = 0; i < str.length(); ++i) {
            int ch = str.charAt(i) & Integer.MAX_VALUE;
            try {
                // Code points above 255 have no row. 8217 becomes the apostrophe, 8211 the hyphen,
                // and 8220 and 8221 the double quote; any other is skipped without advancing.
                if (ch > 255) {
                    if (ch == 8217) {
                        ch = 39;
                    }
                    else if (ch == 8211) {
                        ch = 45;
                    }
                    else if (ch == 8220) {
                        ch = 34;
                    }
                    else {
                        if (ch != 8221) {
                            continue;
                        }
                        ch = 34;
                    }
                }
                // Limit drawing to the intersection of the current clip and the glyph cell.
                final int glyphX = x + position;
                final int glyphY = y + this.glyphTable[ch][4];
                final int[] glyphClip = new int[4];
                glyphClip[0] = Math.max(clip[0], glyphX);
                glyphClip[1] = Math.max(clip[1], glyphY);
                glyphClip[2] = Math.min(clip[0] + clip[2], glyphX + this.glyphTable[ch][2]) - glyphClip[0];
                glyphClip[3] = Math.min(clip[1] + clip[3], glyphY + this.glyphTable[ch][3]) - glyphClip[1];
                graphics.setClip(glyphClip[0], glyphClip[1], glyphClip[2], glyphClip[3]);
                // Shifting the whole atlas left by the glyph's atlas x and up by its atlas y
                // places that glyph's pixels at (glyphX, glyphY); anchor 20 is TOP | LEFT.
                graphics.drawImage(this.image, x + position - this.glyphTable[ch][0], y - this.glyphTable[ch][1] + this.glyphTable[ch][4], 20);
                position += this.glyphTable[ch][2] + spacing;
                // A space advances three pixels beyond its own width and the spacing.
                if (ch == 32) {
                    position += 3;
                }
            }
            catch (NullPointerException ex) {
                // A code with no row throws on the null row. The message is printed and position
                // stays unchanged.
                System.out.println("'" + str.charAt(i) + "'(" + i + ") cannot be found in the font.");
            }
        }
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
    
    private int measureString(final String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            try {
                // Any character above 127 stops the sum and returns the font height as the width.
                if ((s.charAt(i) & Integer.MAX_VALUE) > 127) {
                    return this.height;
                }
                // A space counts as 3 plus spacing, without its glyph width. A missing row throws
                // and adds nothing.
                if (s.charAt(i) == ' ') {
                    width += 3 + this.spacing;
                }
                else {
                    width += this.glyphTable[s.charAt(i) & Integer.MAX_VALUE][2] + this.spacing;
                }
            }
            catch (NullPointerException ex) {}
        }
        // Spacing follows every glyph but the last, so 'ab' with widths 5 and 6 and spacing 1
        // measures 5+1+6+1-1 = 12.
        return width - this.spacing;
    }
}
