package resources;

import my.bririlia.signetclient.R;

/** Integer resources of the ekyc110 screens. */
public final class Integers {
    public static final int recordDuration = R.integer.ekyc110_record_duration;
}
