/*
 * Puts the file storage under the app's external files directory and adds a partials folder that
 * clean also removes.
 */
package com.obrorio.android.storage;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * File storage, that uses external files dir for assets and content
 */
public final class ExternalFileStorage extends BaseFileStorage {

  private static final String PARTIALS_DIR = "partials";

  private final Context context;

  public ExternalFileStorage(Context context) {
    this.context = context;
  }

  @Override
  @Nullable
  protected final String getBaseDir() {
    // getExternalFilesDir returns null when shared storage is unavailable, and the base path is
    // then null.
    File dir = context.getExternalFilesDir(null);
    return dir != null ? dir.getAbsolutePath() : null;
  }

  @Override
  public final void clean() {
    super.clean();
    deleteRecursively(new File(getBaseDir(), PARTIALS_DIR));
  }

  public final File getPartialsDir() {
    return this.getOrCreateDir(PARTIALS_DIR);
  }

}
