package org.lorneren.cmX.mrna;

/**
 * 
 * RNA interface to other applet
 * 
 */
public abstract class MRNA {

  /**
   * 
   * Start editor dialog for the membrane with given name
   * 
   * @param membraneName
   *            membrane
   */
  public void editMembrane(String membraneName) {
  }

  /**
   * 
   * Open given membrane in jmol applet
   * 
   * @param membraneName
   *            membrane
   */
  public void openMembraneInJmol(String membraneName) {
  }

  /**
   * 
   * Update openend application (cm1) with given membraneName.
   * 
   * @param cmPath
   *            path to application
   * @param membraneName
   *            membrane
   */
  public void refreshMembranesInCm1(String cmPath, String membraneName) {
  }

  /**
   * Does nothing here, like the other methods; a subclass must override it for any search to run.
   * searchString and cMain are ignored, so null is accepted.
   */
  public void performSearchInDownloadAPDB(String searchString, String cMain) {
  }

}
