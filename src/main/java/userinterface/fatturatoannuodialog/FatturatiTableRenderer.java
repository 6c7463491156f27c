package userinterface.fatturatoannuodialog;

import userinterface.totalidialog.TotaliTableRenderer;

/**
 * Renderer for every column, as in the totals table: the fatturato (column 3) goes on the right
 * with two decimals and the euro sign, text goes on the left, and each cell gets one space of
 * padding on both sides.
 */
public class FatturatiTableRenderer extends TotaliTableRenderer {
    /**
     * All behaviour comes from TotaliTableRenderer, so every column from 3 to 5 is formatted as an
     * amount, not column 3 alone.
     */
    private static final long serialVersionUID = 1L;
}
