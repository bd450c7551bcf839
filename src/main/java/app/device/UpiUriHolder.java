package app.device;

import android.net.Uri;

public abstract class UpiUriHolder {

    public static final Uri UPI_URI = Uri.parse(String.format("%s://%s", "upi", "pay"));
}
