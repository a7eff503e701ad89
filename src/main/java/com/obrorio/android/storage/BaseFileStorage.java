/*
 * Stores assets and per-scope JSON configs as files under a base directory that a subclass
 * supplies. Assets go in an assets folder and configs in a config folder; clean also removes a
 * video-meta folder. Asset calls map a server path through getFile, which creates the assets
 * folder on demand. Config calls map a scope to a lower-cased name plus .json. After disable,
 * asset writes and config reads and writes do nothing, while asset reads, checks and deletes keep
 * working. Failures are mostly logged; only put rethrows an IOException.
 */
package com.obrorio.android.storage;

import android.util.Log;

import com.obrorio.android.assets.AssetsManager.AssetStorage;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.Utils;
import com.obrorio.android.util.Profiler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFileStorage implements AssetStorage, Configuration.ConfigStorage {

  private static final String ASSETS_DIR = "assets";
  private static final String CONFIG_DIR = "config";
  private static final String VIDEO_META_DIR = "video-meta";

  private final Logger log = Logger.root().child(this);

  /**
   * Set by disable and never cleared here, not even by clean; write, get and put check it, but
   * hasSavedState does not.
   */
  private boolean disabled = false;

  /**
   * Deletes depth-first, children before their directory, because File.delete only removes an
   * empty one. listFiles returns null for a non-directory or an I/O error, and then only the final
   * delete is tried. A null argument does nothing, and delete results are not checked.
   */
  static void deleteRecursively(File baseFile) {
    if (baseFile == null) return;

    if (baseFile.isFile()) {
      baseFile.delete();
      return;
    }

    File[] files = baseFile.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteRecursively(file);
      }
    }
    baseFile.delete();
  }

  protected abstract String getBaseDir();

  private File getConfigDir() {
    return new File(getBaseDir(), CONFIG_DIR);
  }

  @Override
  public final boolean exists(String assetPath) {
    return getFile(assetPath).exists();
  }

  /**
   * Gives the size in bytes, or -1 when the file is absent, so an existing empty file (0) can be
   * told apart from a missing one.
   */
  @Override
  public final long getLength(String assetPath) {
    if (getFile(assetPath).exists()) {
      return getFile(assetPath).length();
    } else {
      return -1;
    }
  }

  /**
   * Get file related to the asset by path
   *
   * @param assetPath service side asset path
   * @return {@link java.io.File}, pointing to the real file
   */
  @Override
  public final File getFile(String assetPath) {
    // Even lookups such as exists or getLength create the assets folder if it is missing.
    getOrCreateDir(ASSETS_DIR);
    return new File(new File(getBaseDir(), ASSETS_DIR), Utils.toSafeFileName(assetPath));
  }

  public void clean() {
    Log.d("FileStorage", "Clean " + this);
    deleteRecursively(new File(getBaseDir(), VIDEO_META_DIR));
    deleteRecursively(new File(getBaseDir(), ASSETS_DIR));
    deleteRecursively(new File(getBaseDir(), CONFIG_DIR));
  }

  @Override
  public final byte[] read(String assetPath) {
    File file = getFile(assetPath);

    // A missing file and a failed read both return null; an existing empty file returns an empty
    // array.
    if (!file.exists()) return null;

    byte[] result = null;
    ByteArrayOutputStream out = null;
    FileInputStream in = null;
    try {
      byte[] buf = new byte[4096];
      out = new ByteArrayOutputStream();
      in = new FileInputStream(file);
      int read;
      while ((read = in.read(buf)) != -1) {
        out.write(buf, 0, read);
      }
      result = out.toByteArray();
    } catch (IOException e) {
      log.logException(e);
    } finally {
      if (out != null) try {
        out.close();
      } catch (IOException ignored) {
      }
      if (in != null) try {
        in.close();
      } catch (IOException ignored) {
      }
    }
    return result;
  }

  /**
   * Disable reading and writing of configs and writing of assets
   */
  public final void disable() {
    disabled = true;
  }

  /**
   * When disabled this returns at once and the caller's stream is not consumed. Otherwise the
   * stream is read to its end but never closed here; the caller owns it.
   */
  @Override
  public final void write(String assetPath, InputStream in) {
    if (disabled) return;
    Profiler profiler = new Profiler(BaseFileStorage.class, "saveAsset");
    try {
      profiler.enter();
      File file = getFile(assetPath);
      FileOutputStream out = null;
      try {
        // createNewFile does nothing on an existing file; the stream opened next with append false
        // truncates it, so an older copy is fully replaced.
        file.createNewFile();
        out = new FileOutputStream(file, false);
        byte[] buf = new byte[4096];
        int read;
        while ((read = in.read(buf)) != -1) {
          out.write(buf, 0, read);
        }
      } catch (IOException e) {
        log.logException(e);
        // A cut-off file would pass for the whole asset, so none is left.
        file.delete();
      } finally {
        if (out != null) try {
          out.close();
        } catch (IOException e) {
          log.logException(e);
        }
      }
    } finally {
      profiler.exit();
    }
  }

  @Override
  public final void delete(String assetPath) {
    getFile(assetPath).delete();
  }

  /**
   * Reads config, saved from the server, for the given scope
   *
   * @param scope config's scope
   * @return config's JSON, or null if there is none or it could not be read
   */
  @Override
  public final JSONObject get(Configuration.Scope scope) throws IOException, JSONException {

    if (disabled) return null;

    JSONObject result = null;

    File dir = getConfigDir();
    if (!dir.exists()) {
      // no directory - then no settings
      return null;
    }

    // The name is the scope's toString() lower-cased plus .json, and put and hasSavedState use the
    // same rule, so the three must change together.
    File configFile = new File(dir, scope.toString().toLowerCase() + ".json");
    if (!configFile.exists()) {
      // no settings for asked scope
      return null;
    }

    InputStream in = null;

    try {
      in = new BufferedInputStream(new FileInputStream(configFile));
      String response;
      byte[] buffer = new byte[(int) configFile.length()];

      int toRead = buffer.length;
      int offset = 0;
      int read;
      // read may return fewer bytes than asked, so this loops until the buffer, sized once from
      // the file length, is full or the stream ends early; an early end leaves zero bytes in the
      // tail.
      while (offset < toRead && (read = in.read(buffer, offset, toRead - offset)) != -1) {
        offset += read;
      }

      response = new String(buffer, "UTF-8");
      log.debug("readConfigScope " + scope);
      result = new JSONObject(response);

    } catch (Exception e) {
      // Any failure, including malformed JSON, is logged and leaves result null instead of being
      // thrown.
      log.logException(e);
    } finally {
      if (in != null) try {
        in.close();
      } catch (Throwable ignored) {
      }
    }

    return result;
  }

  /**
   * Writes config, obtained from the server, into file
   */
  @Override
  public final void put(Configuration.Scope scope, JSONObject config) throws IOException {

    if (disabled) return;

    File dir = getConfigDir();
    if (!dir.exists()) {
      // create dir
      dir.mkdir();
    }
    // A null config is stored as an empty object, so a later get returns {} rather than null.
    if (config == null) {
      config = new JSONObject();
    }
    File configFile = new File(dir, scope.toString().toLowerCase() + ".json");
    boolean success = configFile.createNewFile();
    // createNewFile also returns false when the file already exists, the normal overwrite case;
    // PrintWriter truncates it either way.
    if (!success) {
      log.debug("could not create file " + configFile + ". Keep trying");
    }

    PrintWriter out = null;
    try {
      out = new PrintWriter(configFile);
      out.write(config.toString());
      log.debug("saveConfigScope " + scope);
      // PrintWriter keeps write errors to itself.
      if (out.checkError()) {
        throw new IOException("could not write " + configFile);
      }
    } catch (IOException e) {
      // I/O errors, including the checkError case above, are logged and rethrown; any other
      // exception is only logged.
      log.logException(e);
      throw e;
    } catch (Exception e) {
      log.logException(e);
    } finally {
      if (out != null) try {
        out.close();
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Looks for any config saved onto device.
   *
   * @return true if device has any config-scoped file saved, otherwise false
   * @see #get(Configuration.Scope)
   */
  @Override
  public final boolean hasSavedState() {
    File dir = getConfigDir();
    if (!dir.exists()) {
      return false;
    }
    for (Configuration.Scope scope : Configuration.Scope.values()) {
      File configFile = new File(dir, scope.toString().toLowerCase() + ".json");
      if (configFile.exists()) {
        return true;
      }
    }
    return false;
  }

  /**
   * mkdir creates only the last level, so the base directory must already exist; its result is not
   * checked, so the returned File may not exist.
   */
  final File getOrCreateDir(String name) {
    File file = new File(getBaseDir(), name);
    if (!file.exists()) {
      file.mkdir();
    }
    return file;
  }
}
