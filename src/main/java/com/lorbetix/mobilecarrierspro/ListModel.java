/*
 * Holds one result row as range, carrier and region strings. Each field starts empty, so a getter
 * returns "" until its setter is called.
 */
package com.lorbetix.mobilecarrierspro;

public class ListModel {
  private String range="";
  private String carrier="";  
  private String region="";
  
  public void setRange(String _range){
    range = _range;
  }
  
  public void setCarrier(String _carrier){
    carrier = _carrier;
  }
  
  public void setRegion(String _region){
    region =  _region;
  }
  
  public String getRange(){
    return range;
  }
  
  public String getCarrier(){
    return carrier;
  }
  
  public String getRegion(){
    return region;
  }
}
