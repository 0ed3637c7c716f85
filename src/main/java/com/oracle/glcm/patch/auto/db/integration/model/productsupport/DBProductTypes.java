package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * The DB product types a patch target can have.
 */
public enum DBProductTypes {
    /**
     * getValue gives the lower-case name of the type, e.g. "rac" for PRODUCT_TYPE_RAC.
     */
    PRODUCT_TYPE_RAC("rac"),
    PRODUCT_TYPE_CRS("crs"),
    PRODUCT_TYPE_SIHA("siha"),
    PRODUCT_TYPE_SIDB("sidb");

    private final String value;

    DBProductTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
