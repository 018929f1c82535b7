/*
 * Requests the next serial number for a voucher type from a remote HTTP endpoint and hands it to a
 * callback. load posts the company id, fiscal year and voucher type, parses the JSON reply, and
 * calls success with CONTENTS when SUCCESS is positive, otherwise error.
 */
package app.db2.query;

import app.db2.http.Http_Post;
import org.json.JSONObject;

import conf.Application;

import java.util.HashMap;

public class DbVoucherNo {
    
    public DbVoucherNo(String vchType){
        this.vchType = vchType;
    }
    
    public void load(final OnVchNoLoaded onLoad){
          HashMap<String, String> map = new HashMap<>();
          map.put("company_id",String.valueOf(Application.COMPANY_ID));
          map.put("fyear",Application.FISCAL_YEAR);
          map.put("vch_type",vchType);
        
        String resp = new Http_Post().setUrl("http://app.example/aws/req/vchno") 
                .setData(map).getResponse();
        System.out.println("Response: "+resp);
          JSONObject json = new JSONObject(resp);
          int success = json.getInt("SUCCESS");
          // A SUCCESS of zero or less goes to error; a missing key or a reply that is not JSON
          // throws a JSONException instead of reaching either callback.
          if(success >0)
          {
            slNo = json.getInt("CONTENTS");
            onLoad.success(slNo);
          }else{
          onLoad.error();    
          }
    } 

    public interface OnVchNoLoaded{
        void success(int slNo);
        void error();
    }
    
    String vchType = "";
    String fYear = "";
    String vchNo = "";
    int slNo = 0; 
}
