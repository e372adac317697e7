package com.valsalia.sql.paradox;

import com.valsalia.sql.DriverBase;

/**
 * Implement a paradox database driver.
 *
 */
public class ParadoxDriver extends DriverBase{
  static{
    // Registering in the static initializer makes the driver available as soon as the class is
    // loaded.
    DriverBase.register(new ParadoxDriver());
  }
  public ParadoxDriver(){
    super( 7);
  }
  /**
   * Call this method to release all file handles kept by the paradox driver.
   */
  public static final void releaseAll(){
    ParadoxTable2.clearCache();
    // Finalization and collection let unreachable objects that still hold files release them;
    // neither call guarantees that anything runs.
    System.runFinalization(); System.gc();
  }
  protected static String getVersion(){
    return "Version 4.2 For Evaluation Purpose";
  }
  private static final String getBanner(){
    return "Acme Paradox JDBC3.0 Driver (Version 4.2.193) For Evaluation Purpose. Compiled: December 02, 2010";
  }
  public static void main(String s[]){
    System.out.println(getBanner());  
  }
}
