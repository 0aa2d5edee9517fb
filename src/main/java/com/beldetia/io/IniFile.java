package com.beldetia.io;

import com.beldetia.os.LogCatHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ini file: "[Section]" lines and "Key=Value" lines. Keys before any section belong to the
 * section "". A key may hold spaces; the value is everything after the first '='. Lines starting
 * with ';' or '#' are comments.
 */
public class IniFile {
	protected static final String TAG = IniFile.class.getSimpleName();

	/**
	 * LinkedHashMap keeps sections and keys in the order they were read, so save() writes them
	 * back in that order.
	 */
	protected Map<String, Map<String, String>> mSections = new LinkedHashMap<String, Map<String, String>>();

	public void clear() {
		mSections.clear();
	}

	public String getItem(String section, String key, String defaultValue) {
		Map<String, String> items = mSections.get(section);
		String value = items != null ? items.get(key) : null;
		return value != null ? value : defaultValue;
	}

	public void setItem(String section, String key, String value) {
		Map<String, String> items = mSections.get(section);
		if (items == null) {
			items = new LinkedHashMap<String, String>();
			mSections.put(section, items);
		}
		items.put(key, value);
	}

	/** Adds the lines to what is already held. */
	public void fromStringLines(List<String> lines) {
		String section = "";
		for (String line : lines) {
			// Trimming first means indented comments and headers are recognised too.
			line = line.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1).trim();
				continue;
			}
			int eq = line.indexOf('=');
			// eq > 0 drops lines with no '=' and lines that start with '='. A repeated key keeps
			// its last value.
			if (eq > 0) {
				// Values are trimmed, so leading or trailing spaces in a value are lost on a round
				// trip.
				setItem(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/** Replaces what is held by the file's content; returns false when it can't be read. */
	public boolean load(String path) {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			LogCatHelper.LOGE(TAG, "load " + path + " failed: " + e);
			return false;
		}
		// Cleared only after the whole file was read, so a failed load keeps the old content.
		clear();
		fromStringLines(lines);
		return true;
	}

	/** Writes every section, creating the folders of the path; returns false when it can't. */
	public boolean save(String path) {
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.exists()) {
			// If mkdirs() fails, the open below fails and save() returns false.
			parent.mkdirs();
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			// Keys without a section go first, before any "[Section]" line.
			List<String> names = new ArrayList<String>(mSections.keySet());
			// Section "" keys written after a header would load back under that header, so they go
			// first.
			if (names.remove("")) {
				names.add(0, "");
			}
			for (String name : names) {
				if (!name.isEmpty()) {
					writer.write("[" + name + "]\n");
				}
				for (Map.Entry<String, String> item : mSections.get(name).entrySet()) {
					writer.write(item.getKey() + "=" + item.getValue() + "\n");
				}
			}
		} catch (Exception e) {
			LogCatHelper.LOGE(TAG, "save " + path + " failed: " + e);
			return false;
		}
		return true;
	}
}
