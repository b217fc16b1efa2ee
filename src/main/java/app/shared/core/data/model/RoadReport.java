package app.shared.core.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A report on a road, waiting for the user's review. The lists are passed whole to the review
 * screen; no field of a report is read in the app yet.
 */
public class RoadReport implements Parcelable {

    public RoadReport() {
    }

    protected RoadReport(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoadReport> CREATOR = new Creator<RoadReport>() {
        @Override
        public RoadReport createFromParcel(Parcel in) {
            return new RoadReport(in);
        }

        @Override
        public RoadReport[] newArray(int size) {
            return new RoadReport[size];
        }
    };
}
