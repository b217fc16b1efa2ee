/*
 * Shows one of three bundled HTML pages in a WebView. onCreate stores the "type" argument, and
 * onCreateView builds the view through createAboutView. createAboutView reads the chosen asset
 * with readAboutHtml and wraps it in a page that sets a right-to-left layout and a font loaded
 * from the assets folder.
 */
package app.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.zenvevex.map.traffic.ahwaz.R;

public class AboutFragment extends Fragment {

    public int pageType;


    public AboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pageType is the "type" int from getArguments(); it picks the asset read in readAboutHtml.
        pageType = getArguments().getInt("type");
    }

    public final View createAboutView(LayoutInflater inflater) {
        String html = "";

        View rootView = inflater.inflate(R.layout.fragment_about, null);

        WebView webView = rootView.findViewById(R.id.aboutWebView);

        try {
            // If the asset cannot be read, the stack trace is printed and html stays empty, so
            // only the styled empty body is shown.
            html = readAboutHtml(pageType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String finalHtml = "<html><head><style type=\"text/css\">@font-face {" + "font-family: MyFont;" + "src: url(\"file:///android_asset/" + getResources().getString(R.string.font_path) + "\")} " + "body {" + "font-family: MyFont;" + "font-size: 14px;" + "direction:rtl;" + "text-align: justify; padding:20px%}" + "</style></head>" + "<body dir=\"rtl\">" + html + "</body>" + "</html>";

        // From KitKat on, the charset is also given inside the MIME type; older versions get plain
        // text/html with only the encoding argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.loadDataWithBaseURL(null, finalHtml, "text/html; charset=utf-8", "utf-8", null);
        else
            webView.loadDataWithBaseURL(null, finalHtml, "text/html", "utf-8", null);

        return rootView;
    }

    public final String readAboutHtml(int pageType) throws IOException {
        String path = "";
        // The types map in reverse: 1 reads about/3.html, 2 reads about/2.html and 3 reads
        // about/1.html; any other value leaves path empty.
        switch (pageType) {
            case 1:
                path = "about/3.html";
                break;
            case 2:
                path = "about/2.html";
                break;
            case 3:
                path = "about/1.html";
                break;
        }

        InputStream is = getActivity().getAssets().open(path);

        int size = is.available();

        // Read the entire asset into a local byte buffer.
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        return new String(buffer);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createAboutView(inflater);
    }
}
