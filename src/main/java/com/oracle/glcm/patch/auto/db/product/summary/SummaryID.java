package com.oracle.glcm.patch.auto.db.product.summary;

/**
 * Kinds of patching summary entries.
 */
public enum SummaryID {
    /**
     * The constant's name starts each summary line, so renaming it changes the text the OOP tests
     * match.
     */
    oop_summary
}
