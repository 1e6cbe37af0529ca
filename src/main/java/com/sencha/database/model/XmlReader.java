/*
 * Loads a database schema from one or more XML files into a single Database model. The XmlParser
 * is driven by a tree of parslets: the root accepts a database or module element, each parslet's
 * create methods supply the parslet for a nested element, and attributes are applied to whatever
 * bean getAttributeTarget returns. Tables, columns, indexes, foreign keys, typedefs and matrices
 * are attached to the shared Database or to their owning Table as their elements are processed. An
 * import element resolves a wildcard pattern against the importing file's directory and reads each
 * match with a child reader that shares the Database and the set of canonical paths already read,
 * so imports skip files already loaded.
 */
package com.sencha.database.model;

import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.BeanInfoCache;
import com.sencha.util.StringUtil;
import com.sencha.util.XmlParser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.xml.sax.Attributes;

public class XmlReader
{
  /**
   * The top-level reader starts with an empty module set. _rootParslet is already assigned when
   * the parser is built here, because field initializers run before the constructor body.
   */
  public XmlReader( Database db )
  {
    _db = db;
    _modules = new HashSet<String>();
    _xmlParser = new XmlParser( _rootParslet );
  }

  /**
   * Child reader for imports: it shares the parent's Database and module set but gets its own
   * parser and base directory, so relative imports inside an imported file resolve against that
   * file's own directory.
   */
  private XmlReader( XmlReader parent )
  {
    _db = parent._db;
    _modules = parent._modules;
    _xmlParser = new XmlParser( _rootParslet );
  }

  /**
   * Records the canonical path before parsing, so an import cycle back to this file, or a file
   * importing itself, finds it in _modules and is skipped rather than recursing forever.
   */
  public void read( File file )
  {
    _log.debug( "reading schema XML file {}", file );

    File canonical;
    try {
      canonical = file.getCanonicalFile();
      _modules.add( canonical.getAbsolutePath() );
    } catch ( IOException ex ) {
      throw new ExFile( ex, "Error getting path to file: '{0}'", file ).raise();
    }
    // _baseDir must be set before parse, since ImportParslet.end resolves src against it while
    // this file is still being parsed.
    _baseDir = canonical.getParentFile();
    _xmlParser.parse( file );
  }

  /**
   * Base parslet whose attributes all go to one bean: either the given target, or the parslet
   * itself when built with no argument.
   */
  private class Parslet< T > extends XmlParser.Parslet
  {
    private final Object _target;

    protected Parslet( T target )
    {
      _target = target;
    }

    protected Parslet()
    {
      _target = this;
    }

    @Override
    public Object getAttributeTarget( String attributeName )
    {
      return _target;
    }

    @SuppressWarnings( "unchecked" )
    public T getObject()
    {
      return (T)_target;
    }

    /**
     * Stamps a BaseElement target with the parser's current location as its element starts, so
     * later errors such as an invalid indexed value can report where the element came from.
     */
    @Override
    public void start()
    {
      if ( _target instanceof BaseElement ) {
        ((BaseElement)_target).setSourceLocation( getLocation() );
      }
      super.start();
    }
  }

  private class BaseElementParslet< T extends BaseElement > extends Parslet< T >
  {
    protected BaseElementParslet( T target )
    {
      super( target );
    }

    /**
     * Reads the target through getAttributeTarget, so subclasses that reroute attributes by name
     * also affect what this returns.
     */
    @SuppressWarnings( "unchecked" )
    protected T getElement()
    {
      return (T)getAttributeTarget( null );
    }

    /**
     * A nested documentation element: when it closes, its collected text becomes this element's
     * documentation.
     */
    public XmlParser.Parslet createDoc()
    {
      return new XmlParser.Parslet() {
        @Override
        protected void end()
        {
          super.end();
          T element = BaseElementParslet.this.getElement();
          element.setDocumentation( getText() );
        }
      };
    }

    /**
     * Options nested in any element are attached to that element via OptionParslet.
     */
    public XmlParser.Parslet createOption()
    {
      return new OptionParslet( getElement() );
    }
  }

  /**
   * Both module and database elements build onto the shared _db rather than a new object, so every
   * file read through this reader tree adds to the same model.
   */
  private class ModuleParslet extends BaseElementParslet< Database >
  {
    private ModuleParslet()
    {
      super( _db );
    }

    public XmlParser.Parslet createImport()
    {
      return new ImportParslet();
    }

    public XmlParser.Parslet createEntity()
    {
      return new EntityParslet();
    }

    public XmlParser.Parslet createMatrix()
    {
      return new MatrixParslet();
    }

    public XmlParser.Parslet createTable()
    {
      return new TableParslet();
    }

    public XmlParser.Parslet createTypedef()
    {
      return new TypeDefParslet();
    }
  }

  /**
   * Adds nothing to ModuleParslet; it exists so a database root element is accepted with the same
   * children as a module.
   */
  private class DatabaseParslet extends ModuleParslet
  {
    private DatabaseParslet()
    {
    }
  }

  /**
   * Temporary holder for an option element's attributes; only its name, value and inheritable flag
   * are copied to the real owner.
   */
  private class Option extends BaseElement
  {
    private String _value;
    private boolean _inheritable;

    public boolean isInheritable()
    {
      return _inheritable;
    }

    public void setInheritable( boolean inheritable )
    {
      _inheritable = inheritable;
    }

    public String getValue()
    {
      return _value;
    }

    public void setValue( String value )
    {
      _value = value;
    }
  }

  private class OptionParslet extends Parslet< Option >
  {
    private final BaseElement _target;

    public OptionParslet( BaseElement target )
    {
      super( new Option() );
      _target = target;
    }

    /**
     * Inactive options are dropped: addOption is called only when isActive() is true, so a
     * condition that evaluates false leaves the owner unchanged.
     */
    @Override
    public void end()
    {
      Option opt = getObject();
      if ( opt.isActive() ) {
        _target.addOption( opt.getName(), opt.getValue(), opt.isInheritable() );
      }
    }
  }

  /**
   * Holds the src attribute of an import element until the element closes.
   */
  private class Import extends BaseElement
  {
    private String _src;

    public String getSrc()
    {
      return _src;
    }

    public void setSrc( String src )
    {
      _src = src;
    }
  }

  private class ImportParslet extends Parslet< Import >
  {
    /**
     * The Import gets the database and the database as inherited option base, so its active check
     * has the same context as other elements.
     */
    ImportParslet()
    {
      super( new Import() );
      getObject().setDatabase( _db );
      getObject().setInheritedOptionBase( _db );
    }

    @Override
    protected void end()
    {
      super.end();

      Import imp = getObject();
      String src = imp.getSrc();

      if ( imp.isActive() == false ) {
        _log.debug( "Skipping inactive import at {}", imp.getSourceLocationString() );
        return;
      }

      if ( StringUtil.isNullOrEmpty( src ) ) {
        _log.debug( "Skipping no src import at {}", imp.getSourceLocationString() );
        return;
      }
      
      _log.debug( "Import: src={}", src );

      int slash = src.lastIndexOf( '/' );
      String pattern = src;
      File path = _baseDir;
      if ( slash > 0 ) {
        path = new File( _baseDir, src.substring( 0, slash ) );
        pattern = src.substring( slash + 1 );
      }
      _log.debug( "Import: pattern={} - path={}", pattern, path );

      FileFilter filter = new WildcardFileFilter( pattern );
      // listFiles returns null when the path is not a directory or cannot be read, which is turned
      // into an ExFile here; an empty array just imports nothing. Match order follows listFiles
      // and is not sorted.
      File[] files = path.listFiles( filter );
      if ( files == null ) {
        throw new ExFile( new IOException( "Not a readable directory" ),
          "Error listing import directory: '{0}'", path ).raise();
      }
      // Each match is compared by canonical path, the same form read() stores, so a file reached
      // through a different relative path is still recognized as already imported.
      for ( File f : files ) {
        try {
          String s = f.getCanonicalPath();
          if ( _modules.contains( s ) ) {
            _log.debug( "Skip already imported module {}", s );
            continue;
          }
        } catch (IOException ex) {
          throw new ExFile( ex, "Error getting path to file: '{0}'", f ).raise();
        }
        // A fresh child reader per file keeps this reader's _baseDir and parser state untouched
        // while the nested parse runs.
        XmlReader reader = new XmlReader( XmlReader.this );
        reader.read( f );
      }
    }
  }

  private class TypeDefParslet extends BaseElementParslet< TypeDef >
  {
    protected TypeDefParslet()
    {
      super( new TypeDef() );
    }

    /**
     * The typedef is registered once the opening tag's attributes are applied, before any nested
     * elements are handled.
     */
    @Override
    public void applyAttributes( Attributes attributes )
    {
      super.applyAttributes( attributes );
      _db.addTypeDef( getObject() );
    }
  }

  /**
   * Maps a column's indexed attribute to the index it creates: FALSE creates none (null), TRUE a
   * plain index, UNIQUE an index marked unique.
   */
  public enum Indexed
  {
    FALSE
    {
      @Override
      public Index create()
      {
        return null;
      }
    },
    TRUE
    {
      @Override
      public Index create()
      {
        Index idx = new Index();
        return idx;
      }
    },
    UNIQUE
    {
      @Override
      public Index create()
      {
        Index idx = new Index();
        idx.setUnique( true );
        return idx;
      }
    }
    ;

    public abstract Index create();
  }

  private class ColumnParslet extends BaseElementParslet< Column >
  {
    private final Table _table;

    /**
     * The element name decides the column kind: "reference" attaches a new Reference, while any
     * other type string is stored as the column's TypeDef type.
     */
    protected ColumnParslet( Table table, String type )
    {
      this( table );
      Column column = getObject();
      if ( "reference".equals( type ) ) {
        Reference reference = new Reference();
        column.setReference( reference );
      } else {
        column.getTypeDef().setType( type );
      }
    }

    protected ColumnParslet( Table table )
    {
      super( new Column() );
      _table = table;
    }

    /**
     * The column joins its table as soon as its attributes are applied, before child elements such
     * as options or foreign keys are parsed.
     */
    @Override
    public void applyAttributes( Attributes attributes )
    {
      super.applyAttributes( attributes );
      _table.addColumn( getObject() );
    }

    /**
     * Matching is case-insensitive through toUpperCase; for example "Unique" becomes UNIQUE, so a
     * unique single-column index on this column's current name is added to the table. Any value
     * that is not false, true or unique raises ExParse with the column's source location.
     */
    public void setIndexedAttribute( String value )
    {
      Column col = getObject();

      Indexed indexed;
      try {
        indexed = Indexed.valueOf( value.toUpperCase() );
      } catch ( IllegalArgumentException ex ) {
        throw new ExParse( "Invalid value for 'indexed' attribute on 'column' at {0}",
          col.getSourceLocationString() ).raise();
      }

      Index idx = indexed.create();
      if ( idx != null ) {
        idx.addColumn( col.getName() );
        _table.addIndex( idx );
      }
    }

    // Attributes that are TypeDef properties go to the column's type definition
    @Override
    public Object getAttributeTarget( String attributeName )
    {
      Column col = getObject();
      // name, if and unless always stay on the column; any other attribute goes to the TypeDef if
      // TypeDef has a bean property of that name, otherwise to the column.
      if ( ! "name".equals( attributeName ) && ! "if".equals( attributeName ) && ! "unless".equals( attributeName ) ) {
        BeanInfoCache.Entry entry = BeanInfoCache.getInstance().getEntry( TypeDef.class );
        if ( entry.getProperty( attributeName ) != null ) {
          return col.getTypeDef();
        }
      }

      return col;
    }

    /**
     * Holds the table and column attributes of a foreign key element nested in a column.
     */
    public class FK extends BaseElement
    {
      private String _column;
      private String _table;

      public String getColumn()
      {
        return _column;
      }

      public void setColumn( String col )
      {
        this._column = col;
      }

      public String getTable()
      {
        return _table;
      }

      public void setTable( String tbl )
      {
        this._table = tbl;
      }
    }

    /**
     * Options inside this nested foreign key go to the real ForeignKey, not the FK holder. On
     * close, it maps this column's name to the given target column and adds the key to the
     * column's table; unlike ForeignKeyParslet, the key is added only at the end.
     */
    public XmlParser.Parslet createForeignKey()
    {
      final Column col = getObject();
      final ForeignKey foreignKey = new ForeignKey();
      return new BaseElementParslet< FK >( new FK() ) {
        @Override
        public XmlParser.Parslet createOption()
        {
          return new OptionParslet( foreignKey );
        }

        @Override
        public void end()
        {
          FK fk = getObject();
          foreignKey.setTargetTableName( fk.getTable() );
          foreignKey.addMapping( col.getName(), fk.getColumn() );
          col.getTable().addForeignKey( foreignKey );
        }
      };
    }
  }

  /**
   * A table is added to the Database once its attributes are applied; the no-argument form builds
   * a plain Table.
   */
  private abstract class AbstractTableParslet extends BaseElementParslet< Table >
  {
    protected AbstractTableParslet( Table table )
    {
      super( table );
    }

    protected AbstractTableParslet()
    {
      this( new Table() );
    }

    @Override
    public void applyAttributes( Attributes attributes )
    {
      super.applyAttributes( attributes );
      Table tbl = getObject();
      _db.addTable( tbl );
    }
  }

  private class BasicTableParslet extends AbstractTableParslet
  {

    /**
     * Each typed child element, such as int or string, becomes a column with that type preset;
     * createColumn leaves the type unset.
     */
    public XmlParser.Parslet createBoolean()
    {
      return new ColumnParslet( getObject(), "boolean" );
    }

    public XmlParser.Parslet createByte()
    {
      return new ColumnParslet( getObject(), "byte" );
    }

    public XmlParser.Parslet createShort()
    {
      return new ColumnParslet( getObject(), "short" );
    }

    public XmlParser.Parslet createInt()
    {
      return new ColumnParslet( getObject(), "int" );
    }

    public XmlParser.Parslet createLong()
    {
      return new ColumnParslet( getObject(), "long" );
    }

    public XmlParser.Parslet createDecimal()
    {
      return new ColumnParslet( getObject(), "decimal" );
    }

    public XmlParser.Parslet createFloat()
    {
      return new ColumnParslet( getObject(), "float" );
    }

    public XmlParser.Parslet createDouble()
    {
      return new ColumnParslet( getObject(), "double" );
    }

    public XmlParser.Parslet createString()
    {
      return new ColumnParslet( getObject(), "string" );
    }

    public XmlParser.Parslet createDate()
    {
      return new ColumnParslet( getObject(), "date" );
    }

    public XmlParser.Parslet createTime()
    {
      return new ColumnParslet( getObject(), "time" );
    }

    public XmlParser.Parslet createDatetime()
    {
      return new ColumnParslet( getObject(), "datetime" );
    }

    public XmlParser.Parslet createGuid()
    {
      return new ColumnParslet( getObject(), "guid" );
    }

    public XmlParser.Parslet createColumn()
    {
      return new ColumnParslet( getObject() );
    }

    public XmlParser.Parslet createForeignKey()
    {
      return new ForeignKeyParslet( getObject() );
    }

    public XmlParser.Parslet createIndex()
    {
      return new IndexParslet( getObject() );
    }

    protected BasicTableParslet( Table table )
    {
      super( table );
    }

    protected BasicTableParslet()
    {
      super();
    }
  }

  /**
   * A column whose column carries a Reference, built from the "reference" element type.
   */
  private class ReferenceParslet extends ColumnParslet
  {
    ReferenceParslet( Table table )
    {
      super( table, "reference" );
    }

    /**
     * The mapping is added to the reference immediately, and its own attributes are then filled in
     * by a plain element parslet.
     */
    public BaseElementParslet createMap()
    {
      ReferenceMapping map = new ReferenceMapping();
      getReference().addMapping( map );
      return new BaseElementParslet< ReferenceMapping >( map );
    }

    /**
     * Reference properties are checked first, then ColumnParslet's TypeDef and column rule, so an
     * attribute that is both a Reference and a TypeDef property goes to the Reference.
     */
    @Override
    public Object getAttributeTarget( String attributeName )
    {
      if ( ! "name".equals( attributeName ) && ! "if".equals( attributeName ) && ! "unless".equals( attributeName ) ) {
        BeanInfoCache.Entry entry = BeanInfoCache.getInstance().getEntry( Reference.class );
        if ( entry.getProperty( attributeName ) != null ) {
          Column col = getObject();
          return col.getReference();
        }
      }
      return super.getAttributeTarget( attributeName );
    }

    public void setForeignKeyNameAttribute( String name )
    {
      getReference().setForeignKeyName( name );
    }

    public void setToAttribute( String to )
    {
      getReference().setTargetName( to );
    }

    private Reference getReference()
    {
      return this.getObject().getReference();
    }
  }

  /**
   * Same children as a table plus reference columns; the Entity passes through the Table
   * constructor, so it is added to the Database like any table.
   */
  private class EntityParslet extends BasicTableParslet
  {
    public EntityParslet()
    {
      super( new Entity() );
    }

    public XmlParser.Parslet createReference()
    {
      return new ReferenceParslet( getObject() );
    }
  }

  /**
   * Left and right attributes set the two table and column names of the matrix.
   */
  private class MatrixParslet extends BaseElementParslet< Matrix >
  {
    public MatrixParslet()
    {
      super( new Matrix() );
    }

    public void setLeftAttribute( String left )
    {
      getObject().setLeftTableName( left );
    }

    public void setLeftNameAttribute( String left )
    {
      getObject().setLeftColumnName( left );
    }

    public void setRightAttribute( String right )
    {
      getObject().setRightTableName( right );
    }

    public void setRightNameAttribute( String right )
    {
      getObject().setRightColumnName( right );
    }

    /**
     * Unlike tables, a matrix is added to the Database only when its element closes.
     */
    @Override
    public void end()
    {
      Matrix matrix = getObject();
      _db.addMatrix( matrix );
    }
  }

  private class TableParslet extends BasicTableParslet
  {

    private TableParslet()
    {
      super();
    }
  }

  private class ForeignKeyParslet extends BaseElementParslet< ForeignKey >
  {
    /**
     * The foreign key is added to the table at creation, before its attributes or column mappings
     * are applied; later setters fill in the same object.
     */
    protected ForeignKeyParslet( Table table )
    {
      super( new ForeignKey() );
      ForeignKey fk = getObject();
      fk.setDatabase( _db );
      table.addForeignKey( fk );
    }

    public void setToAttribute( String to )
    {
      ForeignKey fk = getObject();
      fk.setTargetTableName( to );
    }

    private class Col extends BaseElement
    {
      private String _to;

      public String getTo()
      {
        return _to;
      }

      public void setTo( String to )
      {
        _to = to;
      }
    }

    /**
     * Each nested column element adds a mapping from its name to its to attribute when it closes.
     */
    public XmlParser.Parslet createColumn()
    {
      final ForeignKey foreignKey = getObject();
      Col col = new Col();
      return new BaseElementParslet< Col >( col ) {
        @Override
        public void end()
        {
          foreignKey.addMapping( col.getName(), col.getTo() );
        }
      };
    }
  }

  private class IndexParslet extends BaseElementParslet< Index >
  {

    /**
     * Added to the table at creation, like ForeignKeyParslet, so indexes keep document order among
     * themselves.
     */
    protected IndexParslet( Table table )
    {
      super( new Index() );
      Index idx = getObject();
      idx.setDatabase( _db );
      table.addIndex( idx );
    }

    /**
     * Only active column elements add their name to the index.
     */
    public XmlParser.Parslet createColumn()
    {
      final Index idx = getObject();
      BaseElement col = new BaseElement();
      return new Parslet< BaseElement >( col ) {
        @Override
        public void end()
        {
          super.end();
          if ( col.isActive() ) {
            idx.addColumn( col.getName() );
          }
        }
      };
    }
  }

  /**
   * The root accepts either a database or a module element at the top of each file.
   */
  private XmlParser.Parslet _rootParslet = new XmlParser.Parslet()
  {
    public XmlParser.Parslet createDatabase()
    {
      return new DatabaseParslet();
    }

    public XmlParser.Parslet createModule()
    {
      return new ModuleParslet();
    }
  };

  /**
   * _db and _modules are shared by every reader in an import tree; _xmlParser and _baseDir belong
   * to this reader alone, with _baseDir reset by each read call.
   */
  private final Logger _log = SenchaLogManager.getLogger();
  private final Database _db;
  private final Set< String > _modules;
  private final XmlParser _xmlParser;
  private File _baseDir;
}
