package mobile.maps.app.feature.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Runs the command carried by an ACTION_COMMAND intent. The command is a link in the extra
 * "command" (or the intent's data); it is opened inside this app, so geo, http and app-scheme
 * links reach the main screen's own link handling. The extra is removed once handled.
 */
public class CommandHandler {
    private static CommandHandler instance;

    private final Context context;

    private CommandHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CommandHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CommandHandler(context);
        }
        return instance;
    }

    public void handle(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        String command = intent.getStringExtra("command");
        Uri uri = command != null ? Uri.parse(command) : intent.getData();
        intent.removeExtra("command");
        if (uri == null || uri.getScheme() == null) {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
        activity.startActivity(view);
    }
}
