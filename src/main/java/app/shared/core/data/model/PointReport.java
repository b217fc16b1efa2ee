/*
 * Carries one point id between Android components as a Parcelable, such as inside an Intent or
 * Bundle.
 */
package app.shared.core.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A report on a stored point, waiting for the user's review. */
public class PointReport implements Parcelable {

    public int pointId;

    public PointReport() {
    }

    /**
     * Reads back exactly the one int that writeToParcel writes; a field added later must be read
     * here in the same order it is written.
     */
    protected PointReport(Parcel in) {
        pointId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pointId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PointReport> CREATOR = new Creator<PointReport>() {
        @Override
        public PointReport createFromParcel(Parcel in) {
            return new PointReport(in);
        }

        @Override
        public PointReport[] newArray(int size) {
            return new PointReport[size];
        }
    };
}
