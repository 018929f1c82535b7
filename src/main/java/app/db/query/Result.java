/*
 * Maps rows of a JDBC ResultSet onto instances of T by calling the public methods that carry a
 * @Column annotation. The order of calls matters: first the column names of the result are
 * recorded, either by the two-argument constructor or by setResult. Then build matches the
 * annotated methods against those names. Finally getModel or getList advances the cursor and
 * passes each matched column's value, read by parse, to its method. build needs the column names
 * to exist first, because it loops over the columns list. The load overloads hand the result to
 * loader callbacks.
 */
package app.db.query;

import app.db.schema.Column;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Result <T> {
    /**
     * Object the setters are invoked on; getModel fills this same instance on every call, while
     * getList replaces it with a fresh instance for each row.
     */
    private T model;
    private DatabaseMetaData dmd;
    /**
     * Column names of the current result set, in column order, filled by parseResult.
     */
    List<String> columns;
    /**
     * Methods whose annotation name equals a result column; build appends to this list and never
     * clears it, so calling build twice adds every match again.
     */
    private List<Method> setters;
    private ResultSet rs;
    
    public Result(){
        setters = new ArrayList<>();
    }
    
    /**
     * Creates the model through its no-argument constructor; if that fails the error is logged and
     * model stays null.
     */
    public Result(Class<T> klass) {
        try {
            setters = new ArrayList<>();
            model = klass.newInstance();
        }
        catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(Result.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public Result(Class<T> klass,ResultSet res){
        try {
            setters = new ArrayList<>();
            model = klass.newInstance();
            rs = res;
            parseResult(rs);
        }
        catch (InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(Result.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public Result setResult(ResultSet rs){
        this.rs = rs;
        parseResult(rs);
        return this;
    }
    
    private void parseResult(ResultSet rs){
        this.columns = new ArrayList<>();
        try {
            // JDBC column indexes start at 1; for SELECT ID, NAME the list becomes [ID, NAME]. If
            // an SQLException occurs, the list keeps the names gathered before it.
            for(int i=1; i <= rs.getMetaData().getColumnCount(); i++){
                this.columns.add(rs.getMetaData().getColumnName(i));
            }
        }
        catch (SQLException ex) {
            System.out.println("Error: "+ex.toString());
        }
    }
    
    public Result build(){
        
        // getMethods returns public methods only, inherited ones included, so an annotated private
        // setter is never matched.
        Method[] mthds = model.getClass().getMethods();
        for (Method m : mthds) {
            if (m.isAnnotationPresent(Column.class)) {
                
                for(String s : this.columns){
                    
                    Column annotation = m.getAnnotation(Column.class);
                    
                    // The match is an exact, case-sensitive equals; @Column(name="NAME") on
                    // setName matches the column NAME but not name, and a column name that appears
                    // twice adds the method twice.
                    if(annotation.name().equals(s)){
                        setters.add(m);
                    }
                }
                
            }
        }
        
        return this;
    }
    
    public T getModel(){
        try {
            // Reads only the next row, so each call moves the cursor one step and overwrites the
            // fields of the model returned before.
            if(rs.next()){
                
                for (Method method : setters) {
                    Column col = method.getAnnotation(Column.class);
                    this.model = parse(method, model, rs, col.name());
                }
            }
            // no row: null, which a ModelLoader checks for
            else return null;
        }
        catch (SQLException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            System.out.println("Error: "+ex.toString());
            return null;
        }
        return this.model;
    }
    
    public ArrayList<T> getList(){
        ArrayList<T> list = new ArrayList<>();
        try {
            
            while(rs.next()){
                // A fresh instance is made from the class of the current model, so the model must
                // have been created by a constructor that took the class.
                this.model = (T)this.model.getClass().newInstance();
                for (Method method : this.setters) {
                    Column col = method.getAnnotation(Column.class);
                    this.model = parse(method, this.model, rs, col.name());
                }
                // Any error ends the loop, and the list then holds the rows read before it.
                list.add(this.model);
            }
        }
        catch (SQLException | InstantiationException | IllegalAccessException | IllegalArgumentException ex) {
            System.out.println("Error: "+ex.toString());
        }
        catch (InvocationTargetException ex) {
            Logger.getLogger(Result.class.getName()).log(Level.SEVERE, null, ex);
        }
        return list;
    }
    
    public void load(ModelLoader<T> loader){
        // getModel can return null here, for no row or for an error.
        loader.load(getModel());
    }
    
    public void load(ListLoader<T> loader){
        loader.load(getList());
    }
    
    private T parse(Method method ,T model, ResultSet r, String col) throws IllegalAccessException, SQLException, IllegalArgumentException, InvocationTargetException{
        // The value's type is chosen from the first parameter of the annotated method, so each
        // annotated method must take at least one parameter. Only exact primitive types match; an
        // Integer parameter falls through to getString, and invoke then throws
        // IllegalArgumentException.
        Class<?> type = method.getParameterTypes()[0];
        if(type == int.class){
             // For SQL NULL, getInt, getDouble and getLong return 0, so a null column sets zero.
             method.invoke(model, r.getInt(col));
        }
        else if(type ==double.class){
             method.invoke(model, r.getDouble(col));
        }
        else if(type == long.class){
             method.invoke(model, r.getLong(col));
        }
        // any other parameter type is read as a string
        else{
            method.invoke(model, r.getString(col));
        }
        return model;
    }

    public List<Method> getSetters() {
        // Returns the internal list itself, so changes made by the caller affect later getModel
        // and getList calls.
        return setters;
    }
    
}
