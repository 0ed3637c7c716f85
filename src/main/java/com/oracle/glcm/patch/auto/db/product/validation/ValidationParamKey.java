/*
 * Defines a fixed set of constants naming validation parameters, from homes, patch location and
 * operation options to topology, shard, catalog host, port, wallet and session entries.
 */
package com.oracle.glcm.patch.auto.db.product.validation;

/**
 * The constants have no fields or methods, so each key is told apart only by its name and
 * declaration order.
 */
public enum ValidationParamKey {
    SYSTEM_INST,
    CONFIG_GRAPH,
    VALIDATION_PHASE,
    METHOD_VALIDATION_FILTER,
    ORACLE_HOMES,
    INV_PTR_LOC,
    ANALYZE_OPTION,
    HELP_OPTION,
    VERSION_OPTION,
    PATCH_LOC,
    OPERATION,
    HOME_KEY_OPTION,
    DATABASE_KEY_OPTION,
    DATABASE,
    PATCHPACKAGESBAG,
    NONROLLING_OPTION,
    GENERATE_STEP_OPTION,
    SKIP_RRPATCH,
    TOPOLOGY,
    SDB_OPTION,
    DG_OPTION,
    SHARD_GROUP,
    SHARD_SPACE,
    SIDB_ONLY,
    CATALOG_DB_HOST,
    SID,
    PORT,
    WALLET_LOC,
    DRAIN_TIMEOUT,
    PERL_LIB_MAP,
    REMOTE_PATCHING,
    SHARD,
    SESSION_ID,
    ANALYZED_PATCHINFO_LIST,
    SERVICE,
    PARENTID,
    PSEUDO_TOPOLOGY,
    OOP_ENABLED,
    OOP_OPERATION_TYPE,
    PATCH_TARGET,
    CLONE_HOME_MAP;
}
