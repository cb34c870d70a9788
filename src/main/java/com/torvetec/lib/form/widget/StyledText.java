/*
 * Text with inline brace tags for mixed text and images. The constructor sets paint defaults, then
 * parseText strips each "{...}" tag. Each tag is applied to the shared Paint or to the indent,
 * alignment or image fields, and the tag's matching end tag is removed. The Paint passed in is
 * changed in place. layout must run before draw: it either positions the image, or wraps the text
 * into lines of equal length and works out the draw origin from alignFlags. draw then paints the
 * image (with text when present) or each line.
 */
package com.torvetec.lib.form.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.Animation;
import com.torvetec.lib.anim.AnimPlayer;

/**
 * 图文混排用文字对象
 */
public final class StyledText{

    /**
     * startsWith lower-cases the text before comparing, so tags match in any case; the value runs
     * from the prefix up to '}'.
     */
    private static final char[] fontSizeTag = "{f:".toCharArray();
	
    private static final char[] colorTag = "{c:".toCharArray();

    private static final char[] paddingTag = "{p:".toCharArray();

    private static final char[] imageTag = "{i:".toCharArray();

    private static final char[] indentTag = "{t:".toCharArray();

    private static final char[] backgroundTag = "{b:".toCharArray();

    private static final char[] underlineTag = "{l".toCharArray();

    private static final char[] horizontalAlignTag = "{ax:".toCharArray();

    private static final char[] verticalAlignTag = "{ay:".toCharArray();

    private static final char[] newlineTag = "{/n".toCharArray();

    private static final char[] fontSizeEndTag = "{/f}".toCharArray();
    private static final char[] colorEndTag = "{/c}".toCharArray();
    private static final char[] indentEndTag = "{/t}".toCharArray();

    private static final char[] underlineEndTag = "{/l}".toCharArray();
    private static final char[] backgroundEndTag = "{/b}".toCharArray();
    /**
     * Indexed by the tag's number: {ax:0} gives 4, {ax:1} gives 2 and {ax:2} gives 8. layout
     * centres for 2 and right-aligns for 8; 4 has no branch, so the text stays at startX. An index
     * outside 0..2 throws.
     */
    private static final byte[] horizontalAlignValues = { 4, 2, 8 };

    /**
     * {ay:0} gives 16, {ay:1} gives 32 and {ay:2} gives 1. layout moves down by the total line
     * height for 16, centres for 32 and bottom-aligns for 1.
     */
    private static final byte[] verticalAlignValues = { 16, 32, 1 };
	
	private boolean indent = false;
    private AnimPlayer image = null;
    public String rawText;
    
	private String text;
    private String[] lines;
    private float lineHeight;
    
	private short drawX;
	private short drawY;
	
    private int alignFlags;
    private short textWidth;
	private short centerX;
	
    Paint paint;
    /** 
	* 构造函数
	*/
    public StyledText(String rawText, Paint p) {
        this.rawText = rawText;
        this.paint = p;
        this.paint.setColor(0xff00ffff);
        this.paint.setTextSize(24.0F);
        parseText();
    }

    
    /**
     * Only mom's characters are lower-cased, so sub must already be lower case. It returns false
     * when sub is longer than mom.
     */
    private static boolean startsWith(char[] sub, char[] mom)
    {
      boolean result = false;
      if (sub.length <= mom.length) {
        result = true;
        for (int i = 0; i < sub.length; i++) {
          if (Character.toLowerCase(mom[i]) != sub[i]) {
            result = false;
            break;
          }
        }
      }
      return result;
    }

    private void parseText() {
        String buffer = this.rawText;
        // 34 is 2 | 32, so text is centred both ways by default.
        alignFlags = 34;
        if (buffer != null) {
        } else {
            buffer = "";
        }

        while (buffer != "") {
            int tagStartPos = buffer.indexOf('{');
            if (tagStartPos == -1) {
                break;
            }
            // The first '}' is searched for from the start of the buffer, not from the '{'.
            int tagEndPos = buffer.indexOf('}');
            if (tagEndPos == -1) {
                break;
            }
            // The slice leaves out the closing '}', so "{f:30}" becomes "{f:30".
            String tagStr = buffer.substring(tagStartPos, tagEndPos);
            char[] endTag = parseTag(tagStr);
            if (endTag != null) {
                String t = String.valueOf(endTag);
                // Every later copy of the matching end tag is removed from the buffer.
                buffer = buffer.replace(t, "");
            }
            // Everything up to and including '}' is dropped, text before the tag included:
            // "ab{f:30}cd" leaves "cd".
            buffer = buffer.substring(tagEndPos + 1);
        }
        if (this.indent) {
            buffer = "    " + buffer;
        }
        this.text = (buffer != null ? buffer : "");

        // textWidth is set only with an image, some text and centring; it becomes the action
        // bitmap's width, or 20 if that lookup fails. setText uses it as a per-character width.
        if ((this.text.length() > 0) && (this.image != null) && (
                (this.alignFlags & 2) != 0))
            try {
                this.textWidth = (short) this.image.getAnim()
                        .getActionBitmap(this.image.getActionId()).getWidth();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.textWidth = 20;
            }
    }

    private char[] parseTag(String tag)
    {
     char[] s = tag.toCharArray();
      int size;
      if (startsWith(fontSizeTag, s)) {
          // A non-numeric size throws NumberFormatException out of the constructor.
          size = Integer.parseInt(tag.substring(fontSizeTag.length));
          paint.setTextSize(size);
          return fontSizeEndTag;
      }
      if (startsWith(colorTag, s)) {
          try {
              // The value gets a '#' prefix, so "{c:ff0000}" gives red; a bad value only prints a
              // trace and keeps the previous colour.
              paint.setColor(Color.parseColor("#"+tag.substring(colorTag.length)));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return colorEndTag;
      }
      if (startsWith(indentTag, s)) {
          size = Integer.parseInt(tag.substring(indentTag.length));
          // Any non-zero value prefixes the text with four spaces.
          this.indent = (size != 0);
          return indentEndTag;
      }
      if (startsWith(underlineTag, s)) {
          paint.setUnderlineText(true);
          return underlineEndTag;
      }
      if (startsWith(imageTag, s)) {
	      String v = tag.substring(imageTag.length);
	      // The form is "{i:name:id}": the name runs up to the first ':' and the id follows the
	      // last ':'. A missing ':', a bad or negative id, an unknown animation or an id that is
	      // out of range all return null and add no image.
	      if (v.indexOf(":") == -1) {
              return null;
          }
      	  String acn = v.substring(0, v.indexOf(":"));
	      String ac = v.substring(v.lastIndexOf(":") + 1);
	      int acId = -1;
	      try {
			acId = Integer.parseInt(ac);
	      } catch (NumberFormatException ex) { ex.printStackTrace(); }
		  
	      if (acId < 0) return null;
	      
		  Animation a = AnimCache.getAnim(acn);
          if (a == null || acId >= a.actionCount) {
              return null;
          }
          // drawX and drawY are still 0 here; layout moves the image later.
          this.image = new AnimPlayer(a, acId, this.drawX, this.drawY);
          this.image.freeze();
      } else if (startsWith(horizontalAlignTag, s)) {
          byte align = horizontalAlignValues[Integer.parseInt(tag.substring(horizontalAlignTag.length))];
          // -3 clears only bit 2, the default centring, before the new value is OR-ed in.
          this.alignFlags &= -3;
          this.alignFlags |= align;
      } else if (startsWith(verticalAlignTag, s)) {
          byte align = verticalAlignValues[Integer.parseInt(tag.substring(verticalAlignTag.length))];
          // -33 clears only bit 0x20, the default vertical centring.
          this.alignFlags &= -33;
          this.alignFlags |= align;
      } else if (startsWith(newlineTag, s)) {
      }
      return null;
    }

    /**
     * lines is dropped, so layout must run again before draw.
     */
    public final void release() {
        if (this.image != null) {
            this.image.getAnim().release();
        }
        this.lines = null;
    }

    public final void layout(float startX, float startY, int width, int height)
    {
     // A zero or negative size keeps the previous layout.
     if ((width <= 0) || (height <= 0)) return;
      if (this.image != null) {
        this.drawX = ((short)(int)startX);
        this.drawY = ((short)(int)startY);
        // centerX is kept for setText.
        this.centerX = ((short)(int)(startX + (width >> 1)));
        this.image.setPosition(startX + (width >> 1), startY + (height >> 1));
      } else {
          int lineCount = 1;
          int oneLineMaxChars = 0;
          if (this.text.length() > 0) {
              // Every line takes the character count that fits in width minus 10. For 25
              // characters at 10 per line, ceil(2.5) gives 3 lines: 0-10, 10-20 and 20-25. Empty
              // text gives one empty line.
              oneLineMaxChars = Math.max(1, paint.breakText(text, false, width - 10, null));
              lineCount = (int) Math.ceil(text.length() / (float) oneLineMaxChars);
          }
          lines = new String[lineCount];
          for (int i = 0; i < lines.length; ++i) {
              int lineStartPos = oneLineMaxChars * i;
              int lineEndPos = lineStartPos + oneLineMaxChars;
              if (lineEndPos >= this.text.length())
                  lineEndPos = this.text.length();
              lines[i] = this.text.substring(lineStartPos, lineEndPos);
          }

          // Horizontal alignment is measured on the first line only.
          if ((this.alignFlags & 2) != 0)
              startX += ((width - (int) paint.measureText(lines[0])) >> 1);
          else if ((this.alignFlags & 8) != 0)
              startX += (width - (int) paint.measureText(lines[0]));
          
          Paint.FontMetrics fm = paint.getFontMetrics();
          lineHeight = fm.descent - fm.ascent;

          float totalLineHeight = lineHeight * lines.length; 
          // startY becomes the baseline of the last line, and drawY steps back up by the other
          // lines' heights. With 0x10, a line height of 30 and 3 lines, drawY is startY + 30, and
          // the baselines fall at +30, +60 and +90.
          if ((this.alignFlags & 0x10) != 0) {
              startY += totalLineHeight;
          } else if ((this.alignFlags & 0x20) != 0) {
              startY += (totalLineHeight / 2 + (height >> 1));
          } else if ((this.alignFlags & 1) != 0) {
              startY += (height - totalLineHeight);
          }
          this.drawX = ((short) (int) startX);
          this.drawY = ((short)(int)(startY - lineHeight * (this.lines.length - 1)));
      }
    }

    public final void draw(Canvas g)
    {
      if (this.image != null) {
        if (this.text.length() > 0)
          this.image.drawString(g, this.text);
        else
          this.image.draw(g);
      } else {
          // lines comes from layout, which must have run with a positive size.
          for (byte i = 0; i < this.lines.length; ++i) {
              g.drawText(this.lines[i], drawX, drawY+i * this.lineHeight, paint);
          }
      }
    }

    /**
     * Centres a run of txt.length() characters, each textWidth wide, on centerX. With centerX 100,
     * textWidth 20 and 3 characters the result is 100 - 30 + 10 = 80. A null txt throws.
     */
    public final void setText(String txt) {
        this.text = txt;
        int txtLen = this.textWidth * this.text.length();
        if (this.image != null)
            this.image.setPosition(this.centerX - (txtLen >> 1) + (this.textWidth >> 1), this.image.getY());
    }

	@Override
	public final String toString() { return text; }
}
