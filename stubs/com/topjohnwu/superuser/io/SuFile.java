// Stand-in for the libsu root-shell library's SuFile (com.topjohnwu.superuser.io): a File whose path is
// the device's; with the system property "libsu.root" set, its file operations act on that path under
// the folder that stands for the device's root.
package com.topjohnwu.superuser.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SuFile extends File {
  public SuFile(String pathname) {
    super(pathname);
  }

  static File map(String path) {
    String device = System.getProperty("libsu.root");
    return device != null && path.startsWith("/") ? new File(device, path) : new File(path);
  }

  @Override
  public boolean exists() {
    return map(getPath()).exists();
  }

  @Override
  public boolean isDirectory() {
    return map(getPath()).isDirectory();
  }

  @Override
  public boolean mkdirs() {
    return map(getPath()).mkdirs();
  }

  @Override
  public boolean createNewFile() throws IOException {
    return map(getPath()).createNewFile();
  }

  @Override
  public boolean delete() {
    return map(getPath()).delete();
  }

  @Override
  public String getCanonicalPath() throws IOException {
    String device = System.getProperty("libsu.root");
    String path = map(getPath()).getCanonicalPath();
    return device == null ? path : path.substring(new File(device).getCanonicalPath().length());
  }

  @Override
  public SuFile getParentFile() {
    String parent = getParent();
    return parent == null ? null : new SuFile(parent);
  }

  @Override
  public SuFile[] listFiles() {
    return listFiles((FilenameFilter) null);
  }

  @Override
  public SuFile[] listFiles(FilenameFilter filter) {
    String[] names = map(getPath()).list();
    if (names == null) return null;
    List<SuFile> files = new ArrayList<>();
    for (String name : names) {
      if (filter == null || filter.accept(this, name)) files.add(new SuFile(getPath() + "/" + name));
    }
    return files.toArray(new SuFile[0]);
  }
}
