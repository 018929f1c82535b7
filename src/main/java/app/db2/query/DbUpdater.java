package app.db2.query;

import data.Kanexon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * insert, update, save and runQuery each open and close their own connection. setQuery, bindParam
 * and execute share one prepared statement.
 */
public class DbUpdater<T>  {
  
    /**
     * setQuery method opens a connection and
     * prepares the statement for an update query
     * @param query
     * @return DbUpdater
     */
    public DbUpdater setQuery(String query){
        // Auto-commit is off, so nothing is kept until execute commits. The parameter index never
        // resets, so use one instance per setQuery.
        try {         
         this.query = query;
         conn =  new Kanexon().db();
         conn.setAutoCommit(false);         
         stmt = conn.prepareStatement(query); 
          
        } catch (SQLException ex) {
           System.out.println("Error in preparing statement: "+ex.toString());
        }
  return this;    
 }
    
   /**
    * @param object
    * @return 
    */
  public int insert( T object){
       long start = System.currentTimeMillis();
      conn =  new Kanexon().db();
        StatementBuilder stmtB = new StatementBuilder<>(object).init(conn);
        stmtB.buildInsert();
        affectedRows = 0;
        try {
        conn.setAutoCommit(false);
        // The main statement and the log statement share one transaction, so both commit or both
        // roll back. A failure reports 0 rows.
        affectedRows += stmtB.getStatement().executeUpdate();
         affectedRows+=stmtB.getLog().executeUpdate(); 
         conn.commit();
        } catch (SQLException ex) {
            rollback();
            affectedRows = 0;
            System.out.println("Error: "+ex.toString());
        }finally{
            closeResource();    
        }
         System.out.println(affectedRows+" : rows affected."); 
         System.out.println("Time taken: "+(System.currentTimeMillis() - start)+" ms ");
         return affectedRows;
    }
  
  /**
   * Returns the rows of the update and its log statement added together, or 0 on failure.
   */
  public int update( T object){
      conn =  new Kanexon().db();
        StatementBuilder stmtB = new StatementBuilder<>(object).init(conn);
        stmtB.buildUpdate();
        affectedRows = 0;
        try {
        conn.setAutoCommit(false);
        affectedRows += stmtB.getStatement().executeUpdate();
         affectedRows+=stmtB.getLog().executeUpdate();
         conn.commit();
        } catch (SQLException ex) {
             rollback();
             affectedRows = 0;
            System.out.println("Error: "+ex.toString());
        }finally{
            closeResource();    
        }
         return affectedRows;
    }
  
 
  public int save(T object){
      int rows = update(object);
     // A successful update counts the rows of both statements. A total below 2 is taken as no row
     // updated, and the object is inserted instead.
     if(rows < 2){
     rows = insert(object);
     }
     return rows;
  }
  
  public int runQuery(String query){ 
        conn =  new Kanexon().db();
        // The statement and its log run in one transaction, as in insert.
        StatementBuilder stmtB = new StatementBuilder<>().init(conn);
        stmtB.buildSQL(query);
        affectedRows = 0;
        try {
        conn.setAutoCommit(false);
        affectedRows += stmtB.getStatement().executeUpdate();
         affectedRows+=stmtB.getLog().executeUpdate(); 
         conn.commit();
        } catch (SQLException ex) {
             rollback();
             affectedRows = 0;
             System.out.println("Error: "+ex.toString());
        }finally{
            closeResource();    
        }
         
         return affectedRows;
    }
  
  
    /**
     * bindParam sets an integer value to a certain index parameter
     * @param value
     * @return DbUpdater
     */
    public DbUpdater bindParam(int value){
        try {
            // Incremented before use because JDBC parameter indexes start at 1.
            index++;
            stmt.setInt(index, value);
        } catch (SQLException ex) {
            Logger.getLogger(app.db.query.DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    
    /**
     * bindParam sets a string value to a certain index parameter
     * @param value
     * @return DbUpdater
     */
    public DbUpdater bindParam(String value){
        try {
            index++;
            stmt.setString(index, value); 
        } catch (SQLException ex) {
            Logger.getLogger(app.db.query.DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    
    /**
     * bindParam sets each value of the list to the following index parameters
     * @param lst
     * @return DbUpdater
     */
    
     public DbUpdater bindParam(List<Object> lst){
        try {
        // Binds the list at the next indexes in a row. With DbQuery, pass getColumnValues, then
        // getParamValues.
        for(int i= 0; i < lst.size(); i++){
            index++;
            stmt.setObject(index, lst.get(i)); 
        }
        } catch (SQLException ex) {
            Logger.getLogger(app.db.query.DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
    
    /**
     * bindParam sets a long integer value to a certain index parameter
     * @param value
     * @return DbUpdater
     */
     public DbUpdater bindParam(long value){
        try {
            index++;
            stmt.setLong(index, value);
        } catch (SQLException ex) {
            Logger.getLogger(app.db.query.DbLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }
     
  public DbUpdater bindParam(double value){
      try {
          index++;
          stmt.setDouble(index, value);
      } catch (SQLException ex) {
          Logger.getLogger(app.db.query.DbLoader.class.getName()).log(Level.SEVERE, null, ex);
      }
      return this;
  }
     public void execute(){
     
          try {
             stmt.executeUpdate();
             conn.commit();
          } catch (SQLException ex) {
             rollback();
            System.out.println("Error: "+ex.toString());
            // The finally block still closes the connection after this return.
            return;
          } finally{
          closeResource();
          }         
    }
     
    public void execute( final OnUpdate.OnExecuteRow onExecuteRow){
       int rows = 0;
          try {
             rows = stmt.executeUpdate();
             conn.commit();
             // Called only after commit, and not at all on failure.
             onExecuteRow.success(rows);
          } catch (SQLException ex) {
             rollback();
            System.out.println("Error: "+ex.toString());
            return;
          } finally{
          closeResource();
          }         
    }
      
     private void closeResource(){
         try {
              conn.setAutoCommit(true);
             if(conn != null)
                 conn.close(); 
         } catch (SQLException ex) {
          System.out.println("Error Closing Resources: "+ex.toString());
         }
     }
     
     private void rollback(){
         try {
             conn.rollback();
         } catch (SQLException ex) {
            Logger.getLogger(app.db.query.DbUpdater.class.getName()).log(Level.SEVERE, null, ex);
         }
     }
     
    public int getAffectedRows(){
       return affectedRows;   
     }
    
   
   int affectedRows = 0;
    int index = 0;
    String query = "";
    Connection conn;
    PreparedStatement stmt;
    PreparedStatement[] stmtList;
    List<Class> klasList = new ArrayList<>();
    Class klazz;
    T object;
}
