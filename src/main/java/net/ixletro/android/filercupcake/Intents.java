package net.ixletro.android.filercupcake;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PatternMatcher;

/**
 * A task request broadcast to the Tasker app: either a named task of Tasker's, or a task built
 * here from numbered actions, each followed by its arguments. The data URI carries the request id,
 * which Tasker's completion broadcast hands back.
 */
public class Intents extends Intent
{
	static final String[] TASKER_PACKAGES = { "net.dinglisch.android.tasker", "net.dinglisch.android.taskerm" };
	static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
	static final String ACTION_TASK_COMPLETE = "net.dinglisch.android.tasker.ACTION_TASK_COMPLETE";
	static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS";
	static final String DATA_SCHEME = "id";

	private static int lastSerial = 0;

	private final String id;
	private int actionCount = 0;
	private int argCount = 0;

	public Intents()
	{
		this(null);
	}

	public Intents(String taskName)
	{
		super(ACTION_TASK);
		synchronized (Intents.class)
		{
			id = System.currentTimeMillis() + "." + (++lastSerial);
		}
		setData(Uri.fromParts(DATA_SCHEME, id, null));
		if (taskName != null)
			putExtra("task_name", taskName);
	}

	public Intents addAction(int code)
	{
		actionCount++;
		argCount = 0;
		putExtra("action" + actionCount, code);
		return this;
	}

	private String nextArgKey()
	{
		argCount++;
		putExtra("action" + actionCount + "_args", argCount);
		return "action" + actionCount + "_arg" + argCount;
	}

	public Intents addArg(String arg)
	{
		putExtra(nextArgKey(), arg);
		return this;
	}

	public Intents addArg(boolean arg)
	{
		putExtra(nextArgKey(), arg);
		return this;
	}

	public Intents addIntArg(int arg)
	{
		putExtra(nextArgKey(), arg);
		return this;
	}

	// a choice is the index of an option of the action, sent as text to tell it from a number
	public Intents addChoiceArg(int choice)
	{
		putExtra(nextArgKey(), Integer.toString(choice));
		return this;
	}

	public String getId()
	{
		return id;
	}

	public IntentFilter getCompletionFilter()
	{
		IntentFilter filter = new IntentFilter(ACTION_TASK_COMPLETE);
		filter.addDataScheme(DATA_SCHEME);
		filter.addDataSchemeSpecificPart(id, PatternMatcher.PATTERN_LITERAL);
		return filter;
	}

	private static String installedPackage(Context context)
	{
		PackageManager pm = context.getPackageManager();
		for (int p = 0; p < TASKER_PACKAGES.length; p++)
		{
			try
			{
				pm.getPackageInfo(TASKER_PACKAGES[p], 0);
				return TASKER_PACKAGES[p];
			}
			catch (PackageManager.NameNotFoundException e) {}
		}
		return null;
	}

	public static boolean taskerInstalled(Context context)
	{
		return installedPackage(context) != null;
	}

	// installed and enabled
	public static boolean taskerAvailable(Context context)
	{
		String pkg = installedPackage(context);
		try
		{
			return pkg != null && context.getPackageManager().getApplicationInfo(pkg, 0).enabled;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static boolean havePermission(Context context)
	{
		return context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) == PackageManager.PERMISSION_GRANTED;
	}

	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	// the market page of Tasker, through the market app or else through a web browser
	public static Intent createLaunchIntent(boolean market)
	{
		String page = "details?id=" + TASKER_PACKAGES[1];
		Uri uri = Uri.parse(market ? "market://" + page : "https://play.google.com/store/apps/" + page);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
