/*
 * Holds the descriptive data for one algorithm plugin file: its name, information text, source
 * file, type, state, capability flags, modification time and path. The state string decides what
 * several getters return. Failure states replace the stored information with a fixed message, and
 * any state other than STATE_READY hides the capability flags behind null. State must be set
 * before getInformation or the capability getters are called, since each calls equals on it.
 */
package org.lorneren.cm2.pluginmanager;

import java.io.File;

public class Plugin
{
  public static final String JAVA_FILE = ".java";

  public static final String JAR_FILE = ".jar";

  public static final String INCLUDED = "Included";

  public static final String STATE_READY = "Ready";

  public static final String STATE_FILE_NOT_FOUND = "File not found";

  public static final String STATE_FILE_NOT_READABLE = "File not read";

  public static final String STATE_COMPILE_ERROR = "Compile Error";

  /**
   * Text differs from STATE_FILE_NOT_FOUND; getInformation maps this state to the message about a
   * jar without an algorithm type.
   */
  public static final String STATE_NO_ALGORITHMS = "Not found";

  private static final String FNF = "The file for this algorithm cannot be found\nat its former location!\n It has to be restored manually.";

  private static final String CE = "This algorithm cannot be compiled!\nIt propably contains errors.";

  private static final String NA = "This jar-file does not contain a Membrane\nAlgorithm type!";

  private static final String FNRA = "The access to the algorithm file has been\ndenied!";

  private String name;

  private String information;

  private File originalFile;

  public String type = null;

  public String state = null;

  /**
   * Boxed so each flag can stay null until it is set, separate from an explicit false.
   */
  private Boolean supportsMDs = null;

  private Boolean supportsAbsoluteValues = null;

  private Boolean overridesLipids = null;

  private boolean extendedPlugin = false;

  /**
   * Stays 0 until setLastModified is called.
   */
  private long lastModified = 0;

  private String javapath = null;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Checks the four failure states in turn and returns the matching fixed message. For example,
   * state "Compile Error" yields the CE text. STATE_READY, or any other state, returns the stored
   * information.
   */
  public String getInformation()
  {
    if (state.equals(STATE_FILE_NOT_FOUND))
      return FNF;
    if (state.equals(STATE_FILE_NOT_READABLE))
      return FNRA;
    if (state.equals(STATE_COMPILE_ERROR))
      return CE;
    if (state.equals(STATE_NO_ALGORITHMS))
      return NA;

    return information;
  }

  public void setInformation(String information)
  {
    this.information = information;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getState()
  {
    return state;
  }

  public void setState(String state)
  {
    this.state = state;
  }

  /**
   * Returns null whenever state is not STATE_READY, even if a flag was set earlier; the next two
   * getters follow the same rule.
   */
  public Boolean supportsMDs()
  {
    if (!state.equals(STATE_READY))
      return null;

    return supportsMDs;
  }

  public void setSupportsMDs(Boolean supportsMDs)
  {
    this.supportsMDs = supportsMDs;
  }

  public Boolean supportsAbsoluteValues()
  {
    if (!state.equals(STATE_READY))
      return null;

    return supportsAbsoluteValues;
  }

  public void setSupportsAbsoluteValues(Boolean supportsAbsoluteValues)
  {
    this.supportsAbsoluteValues = supportsAbsoluteValues;
  }

  public Boolean overridesLipids()
  {
    if (!state.equals(STATE_READY))
      return null;

    return overridesLipids;
  }

  public void setOverridesLipids(Boolean overridesLipids)
  {
    this.overridesLipids = overridesLipids;
  }

  public File getOriginalFile()
  {
    return originalFile;
  }

  public void setOriginalFile(final File originalFile)
  {
    this.originalFile = originalFile;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  public void setLastModified(final long lastModified)
  {
    this.lastModified = lastModified;
  }

  public String getJavapath()
  {
    return javapath;
  }

  public void setJavapath(final String javapath)
  {
    this.javapath = javapath;
  }

  public boolean isExtendedPlugin()
  {
    return extendedPlugin;
  }

  public void setExtendedPlugin(boolean value)
  {
    extendedPlugin = value;
  }
}
