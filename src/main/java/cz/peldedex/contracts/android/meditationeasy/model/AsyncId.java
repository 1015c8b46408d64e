/*
 * Three constants that tag asynchronous meditation jobs.
 */
package cz.peldedex.contracts.android.meditationeasy.model;

public enum AsyncId {

    LOAD_ALL_CACHED_MEDITATIONS,
    UPDATE_LOCAL_MEDITATIONS,
    CACHE_MEDITATIONS;
    
}
