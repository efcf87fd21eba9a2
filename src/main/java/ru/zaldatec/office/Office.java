/*
 * Runs a home screen for creating or opening DOCX, XLSX and PPTX files and a WebView editor whose
 * page requests are answered locally by an Offline.View. Opening a file goes through openUri,
 * which picks the type, then editor, which builds the WebView; when the start page finishes
 * loading, bridge injects editor.js and hands the page a message port. Saving goes from startSave,
 * which sends "save", to receive, which writes base64 chunks into a cache temp file, checks it as
 * a zip and asks for a destination, and then to onActivityResult, which copies the file on a
 * background thread. The fields ready, saving, sink, output and afterSave hold the state these
 * steps share, and cleanup resets it.
 */
package ru.zaldatec.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class Office extends Activity {
	static final String BASE = "https://nordel.example/office/";
	/**
	 * EXT, ROUTE, NAME and MIME are parallel arrays indexed by type 0 to 2, and the card colours
	 * and the required zip entries in receive use the same order, so a new format needs an entry
	 * in every one of them.
	 */
	static final String[] EXT = {"docx", "xlsx", "pptx"};
	static final String[] ROUTE = {"word", "spreadsheet", "presentation"};
	static final String[] NAME = {"Документ", "Таблица", "Презентация"};
	static final String[] MIME = {
		"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"application/vnd.openxmlformats-officedocument.presentationml.presentation"
	};

	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Armed for 60 seconds when a save starts and again after each chunk, and removed when any
	 * save message arrives; if it fires, fail discards the partial export.
	 */
	final Runnable timeout = () -> fail("Редактор не ответил. Попробуйте сохранить файл ещё раз.");
	Offline offline;
	Updates updates;
	Offline.View offlineView;
	LinearLayout root, bar;
	WebView web;
	ValueCallback<Uri[]> chooser;
	Runnable afterSave;
	FileOutputStream sink;
	File output;
	String script, token, name;
	Uri input;
	int type;
	/**
	 * ready becomes true when the page posts "ready"; saving stays true from startSave until
	 * cleanup.
	 */
	boolean ready, saving;
	WebMessagePort port;
	/**
	 * Epoch milliseconds before which onResume does not reschedule; it starts at 0, so the first
	 * resume always schedules a check.
	 */
	long nextCheck;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		try {
			offline = new Offline(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		updates = new Updates(this);
		// The "\A" delimiter makes next() return the whole asset as one token.
		try (var input = getAssets().open("editor.js");
			var scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
			script = scanner.next();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		home();
		// A VIEW intent is opened after the home screen is built, so a rejected URI leaves the
		// user on the home screen with a message.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) openUri(getIntent().getData());
	}

	@Override
	protected void onResume() {
		super.onResume();
		long now = System.currentTimeMillis();
		// For example, a resume at time t schedules autoUpdate for t + 1.6 s and sets nextCheck to
		// t + 86,400,000 ms, one day later, so resumes within that day do nothing; removeCallbacks
		// keeps a second chain from starting.
		if (now >= nextCheck) {
			handler.removeCallbacks(autoUpdate);
			handler.postDelayed(autoUpdate, 1600);
			nextCheck = now + 86_400_000;
		}
	}

	/**
	 * Reposts itself every day, so one chain keeps running until onDestroy clears the handler.
	 */
	final Runnable autoUpdate = new Runnable() {
		public void run() {
			offline.refresh();
			updates.check(false);
			handler.postDelayed(this, 86_400_000);
		}
	};

	/**
	 * Used by the copy thread to get back to the UI thread; the action is dropped if the activity
	 * is finishing or destroyed by then.
	 */
	void ui(Runnable action) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); }); }

	void message(String text) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton("Закрыть", null).show();
	}

	/**
	 * For example, at density 2.75, dp(12) is round(33.0) = 33 pixels.
	 */
	int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	/**
	 * Rebuilds the whole content view each time, so home and editor both drop the previous views;
	 * the insets listener pads root by the system bars, because the flags below let content draw
	 * under them.
	 */
	void layout() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xfff4f8f6);
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(
				insets.getSystemWindowInsetLeft(),
				insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
			return insets.consumeSystemWindowInsets();
		});
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
			| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		setContentView(root);
	}

	GradientDrawable surface(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(dp(12));
		background.setStroke(dp(1), 0xffdbe6e1);
		return background;
	}

	void card(LinearLayout parent, int type) {
		int color = new int[]{0xff255aa9, 0xff16704e, 0xffa54225}[type];
		Button card = button(parent, NAME[type] + "   ·   " + EXT[type].toUpperCase(Locale.ROOT),
			() -> editor(type, null, NAME[type] + "." + EXT[type]));
		card.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		card.setTypeface(Typeface.DEFAULT_BOLD);
		card.setTextSize(17);
		card.setTextColor(color);
		card.setBackground(surface(0xffffffff));
		card.setPadding(dp(16), 0, dp(16), 0);
		// The icon is the drawable resource named after the extension.
		Drawable drawable = getDrawable(getResources().getIdentifier(EXT[type], "drawable", getPackageName()));
		drawable.setBounds(0, 0, dp(34), dp(34));
		card.setCompoundDrawables(drawable, null, null, null);
		card.setCompoundDrawablePadding(dp(12));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(65));
		layoutParams.bottomMargin = dp(9);
		card.setLayoutParams(layoutParams);
	}

	Button button(LinearLayout parent, String text, Runnable action) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		button.setOnClickListener(view -> action.run());
		parent.addView(button);
		return button;
	}

	TextView title(LinearLayout parent, String text, int size) {
		TextView label = new TextView(this);
		label.setText(text);
		label.setTextSize(size);
		label.setTextColor(0xff163e33);
		label.setPadding(dp(4), dp(10), 0, dp(12));
		parent.addView(label);
		return label;
	}

	void home() {
		// The editor is torn down first, so its WebView and port are released before the views are
		// replaced.
		disposeEditor();
		layout();
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(20), dp(12), dp(20), dp(20));
		ScrollView scroller = new ScrollView(this);
		root.addView(scroller);
		scroller.addView(content);

		ImageView logo = new ImageView(this);
		logo.setImageResource(getApplicationInfo().icon);
		content.addView(logo, dp(52), dp(52));
		title(content, "Nordel Офис", 29);
		title(content, "Создать файл", 18);
		for (int type = 0; type < 3; type++) card(content, type);
		button(content, "Открыть файл с устройства…", () -> startActivityForResult(
			new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, MIME), 10));
		button(content, "О программе и обновления", this::about);
	}

	void about() {
		String version = "";
		// If the version cannot be read, the title shows an empty version.
		try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
		new AlertDialog.Builder(this)
			.setTitle("Nordel Офис " + version)
			.setMessage("Документы, таблицы и презентации для Android")
			.setPositiveButton(updates.pending == null ? "Проверить обновления" : "Установить обновление", (dialog, id) -> {
				if (updates.pending != null) updates.install();
				else updates.check(true);
			})
			.setNegativeButton("Закрыть", null)
			.show();
	}

	/**
	 * web is non-null exactly between editor and disposeEditor.
	 */
	boolean inEditor() { return web != null; }

	boolean allowed(Uri uri) {
		// Only content URIs pass, and not those from the app's own updates authority; the same
		// check covers opened files, file-chooser results and save destinations.
		return uri != null && "content".equals(uri.getScheme()) && !"ru.zaldatec.office.updates".equals(uri.getAuthority());
	}

	void openUri(Uri uri) {
		if (!allowed(uri)) {
			message("Выберите офисный файл через приложение «Файлы».");
			return;
		}
		try {
			String display = null;
			// The display name may be absent, so the type can still be chosen from the MIME type
			// alone.
			try (var query = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (query != null && query.moveToFirst()) display = query.getString(0);
			}
			String mime = getContentResolver().getType(uri);
			// The first type whose extension matches the name case-insensitively, or whose MIME
			// matches, wins; for example, "Report.DOCX" opens as type 0 even if the provider
			// reports a generic MIME type.
			for (int type = 0; type < 3; type++) {
				if ((display != null && display.toLowerCase(Locale.ROOT).endsWith("." + EXT[type])) || MIME[type].equals(mime)) {
					editor(type, uri, display == null ? NAME[type] + "." + EXT[type] : display);
					return;
				}
			}
			message("Поддерживаются DOCX, XLSX и PPTX.");
		} catch (Exception e) {
			message("Не удалось открыть файл: " + e.getMessage());
		}
	}

	void editor(int type, Uri input, String name) {
		disposeEditor();
		layout();
		this.type = type;
		this.input = input;
		this.name = name;
		// Each editor session gets a new random token, so the input URL is specific to this
		// session.
		token = UUID.randomUUID().toString();
		// The view is also captured as local, so the client below keeps reading through the
		// Offline.View created for this session.
		Offline.View local = offlineView = offline.new View();
		String inputUrl = BASE + "android-input/" + token;
		String start = BASE + ROUTE[type] + "/";

		bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(bar);
		button(bar, "‹ Офис", this::onBackPressed);
		button(bar, "Сохранить…", () -> startSave(null));
		// button returns the Button, so the icon-only entry gets a spoken description here.
		button(bar, "⋮", this::about).setContentDescription("О программе и обновления");

		web = new WebView(this);
		root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setAllowContentAccess(false);
		web.getSettings().setAllowFileAccess(false);
		web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// Only one chooser callback is kept; an earlier one is answered with null before
				// it is replaced, so that request is not left waiting.
				if (chooser != null) chooser.onReceiveValue(null);
				chooser = callback;
				try {
					startActivityForResult(params.createIntent(), 12);
				} catch (Exception e) {
					// If no activity can handle the chooser intent, the page gets null at once;
					// returning true tells the WebView this code owns the callback.
					chooser = null;
					callback.onReceiveValue(null);
				}
				return true;
			}
		});
		web.setWebViewClient(new WebViewClient() {
			boolean initiated;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Main-frame navigation is cancelled unless the URL, without its fragment, equals
				// start; for example, start + "#x" loads, while any other main-frame URL is
				// blocked. Subframe loads are not blocked here.
				return request.isForMainFrame() && !start.equals(request.getUrl().buildUpon()
					.fragment(null).build().toString());
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// The opened file is served to the page under a one-time URL
				if (input != null && inputUrl.equals(request.getUrl().toString())) {
					try {
						// A fresh stream is opened per request and served with the MIME type of
						// the current type; if opening fails, the page gets a 404.
						return new WebResourceResponse(MIME[type], null, getContentResolver().openInputStream(input));
					} catch (Exception e) {
						return new WebResourceResponse("text/plain", "UTF-8", 404, "Missing", Collections.emptyMap(), null);
					}
				}
				// Every other request is answered by this session's Offline.View.
				return local.read(request);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// initiated stops later finishes, such as fragment changes, from bridging twice,
				// and view == web ignores a WebView that has already been replaced.
				if (!initiated && start.equals(url.split("#", 2)[0]) && view == web) {
					initiated = true;
					// With no input, null makes the setup script call editor('ready') instead of
					// fetching a file.
					bridge(view, start, input == null ? null : inputUrl);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (request.isForMainFrame()) message("Не удалось загрузить редактор из локального пакета.");
			}
		});
		// Blob downloads outside a save only point the user to the Save button.
		web.setDownloadListener((url, userAgent, contentDisposition, mime, length) -> {
			if (url.startsWith("blob:") && !saving)
				message("Чтобы записать офисный файл на устройство, нажмите «Сохранить…» в верхней панели.");
		});
		web.loadUrl(start);
	}

	// Injects the editor script and hands the page one end of a message channel for file transfer
	void bridge(WebView view, String start, String inputUrl) {
		WebMessagePort[] ports = view.createWebMessageChannel();
		// ports[0] stays with the app and ports[1] goes to the page; the source check ignores
		// messages from a port that has been replaced.
		port = ports[0];
		port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
			public void onMessage(WebMessagePort source, WebMessage message) {
				if (source == port) receive(message.getData());
			}
		});
		// The page waits for a "zaldatec-files" window message carrying the port. Blob anchor
		// clicks with the document's extension become "download". "save" exports through
		// editor('export', ext) and sends the result in 65,536-character "data:" chunks, one per
		// "next", then "done". Failures arrive as "error:". On startup it fetches the input as
		// base64 for editor('open') or calls editor('ready'), then posts "ready". JSONObject.quote
		// turns the arguments into valid JavaScript string literals.
		String setup = script + "\n(function(ext,name,resource){" +
			"window.addEventListener('message',function receive(e){" +
			"if(!e.ports.length||e.data!=='zaldatec-files')return;" +
			"window.removeEventListener('message',receive);" +
			"const p=e.ports[0];let data='',at=0;" +
			"const send=()=>{if(at>=data.length){data='';p.postMessage('done');}else{p.postMessage('data:'+data.slice(at,at+65536));at+=65536;}};" +
			"const click=HTMLAnchorElement.prototype.click;" +
			"HTMLAnchorElement.prototype.click=function(){if(this.href.startsWith('blob:')&&this.download.toLowerCase().endsWith('.'+ext)){p.postMessage('download');return;}return click.call(this);};" +
			"p.onmessage=async e=>{try{if(e.data==='save'){data=await editor('export',ext);at=0;send();}else if(e.data==='next')send();}catch(x){p.postMessage('error:'+x.message);}};" +
			"(async()=>{try{if(resource){const res=await fetch(resource);if(!res.ok)throw Error('Файл недоступен');const blob=await res.blob();const b64=await new Promise((ok,no)=>{const r=new FileReader();r.onload=()=>ok(r.result.split(',')[1]);r.onerror=no;r.readAsDataURL(blob);});await editor('open',ext,name,b64);}else await editor('ready',ext);p.postMessage('ready');}catch(x){p.postMessage('error:'+x.message);}})();" +
			"});})(" + JSONObject.quote(EXT[type]) + "," + JSONObject.quote(name) + "," +
			(inputUrl == null ? "null" : JSONObject.quote(inputUrl)) + ");";
		// The port is posted only after the script has run, so the page's listener exists before
		// the message arrives; the target origin limits delivery to that origin.
		view.evaluateJavascript(setup, result -> {
			if (view == web) view.postWebMessage(new WebMessage("zaldatec-files",
				new WebMessagePort[]{ports[1]}), Uri.parse("https://nordel.example"));
		});
	}

	void receive(String data) {
		// Control messages are handled at any time, but data and done only matter while a save
		// holds an open sink; otherwise they are ignored.
		if (data == null) return;
		try {
			if (data.equals("download")) {
				if (!saving) startSave(null);
				return;
			}
			if (data.equals("ready")) {
				ready = true;
				return;
			}
			if (data.startsWith("error:")) {
				fail(data.substring(6));
				return;
			}
			if (!saving || sink == null) return;
			// The timeout is cleared on every chunk and re-armed after it, so the 60-second limit
			// applies to each chunk, not to the whole export.
			handler.removeCallbacks(timeout);
			if (data.startsWith("data:")) {
				// 65541 is the 5-character "data:" prefix plus the 65,536-character maximum chunk
				// the script sends.
				if (data.length() > 65541) throw new IOException("Некорректный блок");
				// 65,536 is a multiple of 4, so each chunk is whole base64 and decodes on its own
				// to at most 49,152 bytes.
				sink.write(Base64.decode(data.substring(5), Base64.DEFAULT));
				// The page sends the next chunk only after this reply, so the transfer moves one
				// chunk at a time.
				port.postMessage(new WebMessage("next"));
				handler.postDelayed(timeout, 60_000);
			} else if (data.equals("done")) {
				sink.close();
				sink = null;
				String[] required = {"word/document.xml", "xl/workbook.xml", "ppt/presentation.xml"};
				try (ZipFile verified = new ZipFile(output)) {
					// The export must contain the main part for its type, for example
					// xl/workbook.xml for type 1; otherwise fail deletes the temp file.
					if (verified.getEntry(required[type]) == null) throw new IOException("Ошибка экспорта");
				}
				// Request code 11 picks the destination; the temp file stays in output until that
				// result arrives.
				startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType(MIME[type]).putExtra(Intent.EXTRA_TITLE, name), 11);
			}
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	void startSave(Runnable after) {
		// A save needs a ready page and a port, and only one save runs at a time.
		if (!ready || port == null || saving) {
			Toast.makeText(this, saving ? "Уже идёт сохранение" : "Дождитесь загрузки документа", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// after runs only once the file has been copied, for example home when closing or the
			// installer.
			afterSave = after;
			output = File.createTempFile("office-export-", ".tmp", getCacheDir());
			sink = new FileOutputStream(output);
			// saving is set only after the temp file and its stream exist, so an earlier failure
			// leaves no save in progress.
			saving = true;
			port.postMessage(new WebMessage("save"));
			handler.postDelayed(timeout, 60_000);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	void cleanup() {
		// Can be called more than once; it runs on failure, cancellation, success and destroy, and
		// deletes any temp export.
		handler.removeCallbacks(timeout);
		try { if (sink != null) sink.close(); } catch (Exception ignored) {}
		sink = null;
		if (output != null) output.delete();
		output = null;
		afterSave = null;
		saving = false;
	}

	void fail(String reason) {
		cleanup();
		message("Операция не завершена: " + reason);
	}

	void disposeEditor() {
		if (offlineView != null) {
			offlineView.close();
			offlineView = null;
		}
		// Clearing ready makes startSave refuse until the next page reports "ready"; save state is
		// reset separately by cleanup.
		ready = false;
		if (chooser != null) {
			chooser.onReceiveValue(null);
			chooser = null;
		}
		if (port != null) {
			port.close();
			port = null;
		}
		if (web != null) {
			((ViewGroup) web.getParent()).removeView(web);
			web.destroy();
			web = null;
		}
	}

	/**
	 * Save passes install as afterSave, so it runs only after the copy succeeds; "Без сохранения"
	 * runs it at once, and nothing is offered while a save is running.
	 */
	void offerInstallAfterSave(Runnable install) {
		if (saving) {
			message("Завершите сохранение. Установщик доступен в разделе «О программе и обновления».");
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle("Сохранить документ перед обновлением?")
			.setPositiveButton("Сохранить", (dialog, id) -> startSave(install))
			.setNegativeButton("Позже", null)
			.setNeutralButton("Без сохранения", (dialog, id) -> install.run())
			.show();
	}

	@Override
	public void onBackPressed() {
		// On the home screen Back behaves as usual; in the editor it is ignored during a save and
		// otherwise asks whether to save first.
		if (web == null) {
			super.onBackPressed();
			return;
		}
		if (saving) return;
		new AlertDialog.Builder(this)
			.setTitle("Закрыть документ?")
			.setPositiveButton("Сохранить", (dialog, id) -> startSave(this::home))
			.setNeutralButton("Без сохранения", (dialog, id) -> home())
			.setNegativeButton("Отмена", null)
			.show();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		Uri uri = data == null ? null : data.getData();
		if (request == 85) {
			// Request 85 launches the update only if it was awaiting permission and install
			// permission is now granted.
			if (updates.awaitPermission) {
				updates.awaitPermission = false;
				if (getPackageManager().canRequestPackageInstalls())
					updates.launch();
			}
			return;
		}
		if (request == 12) {
			if (chooser != null) {
				// The page gets the picked URI only if the result is OK and the URI passes
				// allowed; otherwise it gets null.
				chooser.onReceiveValue(result == RESULT_OK && allowed(uri) ? new Uri[]{uri} : null);
				chooser = null;
			}
			return;
		}
		if (request == 10 && result == RESULT_OK) openUri(uri);
		if (request == 11) {
			// Cancelling or choosing a rejected destination discards the export; output is null if
			// the save was already cleaned up.
			if (result != RESULT_OK || !allowed(uri) || output == null) {
				cleanup();
				return;
			}
			// The file is captured before the copy thread starts, because cleanup on the UI thread
			// may clear the output field.
			File saved = output;
			new Thread(() -> {
				try (var input = new FileInputStream(saved);
					var output = getContentResolver().openOutputStream(uri, "wt")) {
					if (output == null) throw new IOException("Файл недоступен");
					byte[] buffer = new byte[65536];
					for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
					output.flush();
				} catch (Exception e) {
					ui(() -> fail(e.getMessage()));
					return;
				}
				ui(() -> {
					// afterSave is read before cleanup nulls it, then run after the toast.
					Runnable next = afterSave;
					cleanup();
					Toast.makeText(this, "Файл сохранён", Toast.LENGTH_SHORT).show();
					if (next != null) next.run();
				});
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		// This removes both the timeout and the daily autoUpdate chain; cleanup then deletes any
		// temp export.
		handler.removeCallbacksAndMessages(null);
		disposeEditor();
		cleanup();
		super.onDestroy();
	}
}
