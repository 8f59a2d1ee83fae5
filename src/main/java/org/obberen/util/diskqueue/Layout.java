package org.obberen.util.diskqueue;

public class Layout {

    public static final long LABEL_MAIN_HEADER = label("FQUEUE\n\u0003");
    public static final long LABEL_BLOCK_HEADER = label("FQUBLOCK");

    // Packs the low byte of each character into a long, first character highest.
    public static long label(String text) {
        long lbl = 0;
        for (int i=0; i < text.length(); i++)
            lbl = (lbl << 8) + (byte)text.charAt(i);
        return lbl;
    }

}
