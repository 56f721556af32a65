/**
 * The glyph table of the two font strips: their characters in order and each one's width. GameCanvas
 * fills the offsets and the spaced widths from these.
 */
final class GlyphMetrics {
   /**
    * A character's index here is its index in widths, so both hold 40 entries in the same order.
    */
   static String chars = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.?-";
   static byte[] widths = {4, 7, 7, 7, 7, 6, 6, 7, 7, 3, 6, 7, 6, 9, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 5};
   static int startX;
   static int startX2;
   static short[] xOffsets;
   static short[] spacedXOffsets;
   static byte[] spacedWidths;
}
