/*
 * Maps ResultSet rows onto model objects through setter methods annotated with Column. The caller
 * supplies a ResultSet, through the constructor or setResult, which records the result's column
 * names. Then build collects each public method whose Column name matches one of those columns,
 * and getModel fills one instance from the first row, or getList makes one per row. build must
 * follow setResult because it reads columns, and getModel and getList advance the same cursor.
 * Errors are printed or logged, and whatever model or list was filled so far is returned.
 */
package app.db2.query;

import app.db2.schema.Column;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Result<T> {
  
    private T model;
    private DatabaseMetaData dmd;
    List<String> columns;
    private List<Method> setters;
    private ResultSet rs;

public Result(){
    setters = new ArrayList<>();
  }
  public Result(Class<T> klass){
      try {
          setters = new ArrayList<>();
          this.model = klass.newInstance();
       
      } catch (InstantiationException| IllegalAccessException ex) {
          Logger.getLogger(Result.class.getName()).log(Level.SEVERE, null, ex);
      }
  }
  
  public Result(Class<T> klass, ResultSet rs){
      try {
          setters = new ArrayList<>();
          this.model = klass.newInstance();
          setResult(rs);
      } catch (InstantiationException| IllegalAccessException ex) {
          Logger.getLogger(Result.class.getName()).log(Level.SEVERE, null, ex);
      }
  }
    
  /**
   * Column names are read from the metadata in order, index 1 to the column count; after a
   * SQLException the list keeps only the names read before it.
   */
  public Result setResult(ResultSet rs){
      this.rs = rs;
        columns = new ArrayList<>(); 
          try {
              for(int i = 1; i <=rs.getMetaData().getColumnCount(); i++ )
                 columns.add(rs.getMetaData().getColumnName(i));
          } catch (SQLException ex) {
              
              System.out.println("Error: "+ex.toString());
              
          }
     return this; 
    }
 
  
  public Result build(){
      Method[] mthds = model.getClass().getMethods();
      for(Method m : mthds){
          if(m.isAnnotationPresent(Column.class)){
             // If a column name appears twice in the result, the setter is added twice and invoked
             // twice with the same value.
             for(String col : columns){
                   Column annotation = m.getAnnotation(Column.class);
                   if(annotation.name().equals(col)){
                      setters.add(m);
                   }
               }
          }
      }
  
    return this;
  }
  
  
  public T getModel(){
      try{
       
          // Only the first row is read; with no rows, the freshly constructed model comes back
          // unchanged.
          if(rs.next()){
             for(Method method : setters){
                 Column col = method.getAnnotation(Column.class);
                 model =parse(method, model, rs, col.name());  
             }
           
          }
          
      }catch(SQLException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex){
           System.out.println("Error: "+ex.toString());
      }
      return model;
  }
   

  public ArrayList<T> getList(){
        ArrayList<T> list = new ArrayList<>();
        try{
            while(rs.next()){
                // Each row gets a new instance from the no-arg constructor, so list entries are
                // distinct objects, and model is left as the last row's instance.
                model = (T) model.getClass().newInstance();
                for(Method method : setters){
                Column col = method.getAnnotation(Column.class);
                model = parse(method, model, rs, col.name());         
            } 
             list.add(model);
        }
        }catch(SQLException | InstantiationException | IllegalAccessException 
                | IllegalArgumentException ex){
          System.out.println("Error: "+ex.toString());
        } catch (InvocationTargetException ex) {
          Logger.getLogger(Result.class.getName()).log(Level.SEVERE, null, ex);
      }
    return list;
    }
  
  /**
     * This methods extract value from
     * ResultSet and pass it to the model setter
     * in the type of the setter's parameter
     * @param method Model setter
     * @param model Model object
     * @param r ResultSet
     * @param col Column Name
     */
  private T parse(Method method, T model, ResultSet r, String col)
              throws IllegalAccessException, SQLException, IllegalArgumentException, InvocationTargetException
  {
      // Only the first parameter type picks the getter: int, double and long use the primitive
      // getters, where SQL NULL gives 0. Every other type receives getString, so a setter taking,
      // say, Integer throws IllegalArgumentException.
      Class<?> type = method.getParameterTypes()[0];
       if(type == int.class) method.invoke(model, r.getInt(col));
       else if(type == double.class) method.invoke(model, r.getDouble(col));
       else if(type == long.class) method.invoke(model, r.getLong(col));
       else method.invoke(model, r.getString(col));
      return model;
  }

  public List<Method> getSetters() {
    return setters;
   }
}
