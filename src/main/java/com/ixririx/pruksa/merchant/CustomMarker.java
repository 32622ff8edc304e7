/*
 * A map marker position whose identity is its id alone.
 */
package com.ixririx.pruksa.merchant;

/**
 * A map marker position, identified by its id.
 */
public class CustomMarker {
    private String id;
    private double latitude;
    private double longitude;

    public CustomMarker(String id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Only the id is compared, so hash sets and maps treat two markers with the same id as one
     * even when their coordinates differ; two null ids count as equal, and hashCode agrees by
     * giving null 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomMarker)) return false;
        return id == null ? ((CustomMarker) o).id == null : id.equals(((CustomMarker) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
