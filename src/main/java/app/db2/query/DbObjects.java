package app.db2.query;

import app.db.query.DbLoader;
import app.db.query.OnLoad;
import app.db2.schema.Fields;
import app.db2.schema.Table;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class represent Type Object to hold model class
 * @param <T>
 */
public class DbObjects<T> {
    
    /**
     * Filled from the first row of the result. It stays null if the class has no accessible
     * no-argument constructor.
     */
    T model;
    Field[] fields;
    String tableName;
    List<String> columns;
    DbLoader loader;
    
    public DbObjects(Class<T> klass){
        initClass(klass);
    }
    
    private DbObjects initClass(Class<T> klass){
        try {
            model = klass.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(DbObjects.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Error in class initializing: "+ex.toString());
        }
        return this;
    }
    
   /**
    * Conditions are joined with AND in call order. For example, bindParam("A",1).bindParam("B",2)
    * gives " WHERE  A = 1 AND B = 2".
    */
   public DbObjects<T> bindParam(String column,long val){
       cBuilder.append(paramIndex> 1 ? " AND " : " ");
       cBuilder.append(column).append(" = ").append( val); 
      paramIndex++; 
      
     return this;
   }
    
    public DbObjects<T> bindParam(String column,int val){
       cBuilder.append(paramIndex> 1 ? " AND " : " ");
      cBuilder.append(column).append(" = ").append( val); 
      paramIndex++; 
      
     return this;
   }
   
   public DbObjects<T> bindParam(String column,String val){
       cBuilder.append(paramIndex> 1 ? " AND " : " ");
      // single quotes are doubled so the value cannot end the SQL string literal; a null value tests for NULL
      cBuilder.append(column).append(val == null ? " IS NULL" : " = '" + val.replace("'", "''") + "'"); 
      paramIndex++; 
      
     return this;
   }
   
    
    /**
     * This Method returns model class
     * @return 
     */
    public T getModel(){
       // The model class must carry @Table, or getAnnotation returns null here. At least one
       // bindParam must come first, because the WHERE from cBuilder is always appended. Each
       // instance builds one query: a second getModel or loadById appends to the same builder.
       tableName = model.getClass().getAnnotation(Table.class).tableName();
       fields = model.getClass().getDeclaredFields(); 
      qBuilder.append(tableName).append(cBuilder);    
      load();
      return model;
    }
    /**
     * This method get data by id
     * @param _id model id
     */
     public T loadById(long _id){
       tableName = model.getClass().getAnnotation(Table.class).tableName();
       fields = model.getClass().getDeclaredFields(); 
      // Any bindParam conditions are not used here; only the id filters.
      qBuilder.append(tableName).append(" WHERE ID = ").append(_id);    
      load();  // start loading   
      return model;
    }
    
    /**
     * This method initiates loading
     */
    private void load(){
       DbLoader loader = new DbLoader()
                               .setQuery(qBuilder.toString());
       System.out.println("Query: "+qBuilder.toString());
       loader.load(new OnLoad(){

           @Override
           public void result(ResultSet rs) {
               try {
                   setColumns(rs);
                   // Only the first row is copied. With no rows, the model keeps its constructed
                   // values.
                   if(rs.next()){
                   build(rs);
                    }
               } catch (SQLException ex) {
                   Logger.getLogger(DbObjects.class.getName()).log(Level.SEVERE, null, ex);
               }
           }
          
       });
      
    }
    
    private void setColumns(ResultSet rs) throws SQLException{
        columns = new ArrayList<>();
           for(int i = 1; i <=rs.getMetaData().getColumnCount(); i++ )
               columns.add(rs.getMetaData().getColumnName(i));
           
    }
    
    /**
     * This method check if field's annotated column
     * match with a result column
     * if match set value
     * @param rs 
     */
    private void build(ResultSet rs ) throws SQLException{   
     for(Field f : fields){
       if(!f.isAnnotationPresent(Fields.class)) continue;
        String column = f.getAnnotation(Fields.class).column();
        for(String col : columns){
            // Names must match exactly, case included, as the driver reports them in the metadata.
            if(column.equals(col)){
              setValue(f, rs, col);
            }
            }
        }
    }
    /**
     * This methods extract value from
     * ResultSet and set to Type Field if
     * class field type match with extracted value type 
     * @param f Model Field
     * @param r ResultSet
     * @param col Column Name
     */
    private void setValue(Field f, ResultSet r, String col) throws SQLException{
        // Needed so private model fields can be written.
        f.setAccessible(true);        
    Class<?> type = f.getType();
    try{ 
    // For SQL NULL, the primitive getters give 0.
    if(type == int.class) f.setInt(model, r.getInt(col));
    else if(type == double.class) f.setDouble(model, r.getDouble(col));
    else if(type == long.class) f.setLong(model, r.getLong(col));
    else f.set(model, r.getString(col));
    
    }catch(IllegalArgumentException | IllegalAccessException ex){   
     Logger.getLogger(DbObjects.class.getName()).log(Level.SEVERE, null, ex);
    }
    
  }
    
   
    /**
     * Field initializers run before the constructor body, so both builders exist wherever they
     * appear in the file.
     */
    StringBuilder qBuilder = new StringBuilder("SELECT * FROM ");
    StringBuilder cBuilder = new StringBuilder(" WHERE ");
   
   
   int paramIndex = 1;

}
