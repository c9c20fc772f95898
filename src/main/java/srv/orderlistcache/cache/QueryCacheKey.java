/*
 * Identifies a cached query by its command name and an ordered array of parameters. Each parameter
 * resolves its key to an Auftrag.Field and, for numeric fields, turns its string values into
 * Integers. The hash is computed once in the constructor, and equals compares those converted
 * values position by position.
 */
package srv.orderlistcache.cache;

import com.inet.helpdesk.shared.rpc.QueryParameter;

import java.io.Serializable;
import java.util.Arrays;

import srv.controller.ticket.Auftrag;

/**
 * Represents a cache key.
 * Parameters of this cache key are
 * <ul>
 * <li>the command string about what resultset to return</li>
 * <li>actual parameter for a query may be null</li>
 * </ul>
 *
 */
public class QueryCacheKey implements Serializable {
	private String commandName;
	private Parameter[] parameters;
	/**
	 * This is filled once by the constructor, so hashCode() only returns it.
	 */
	private int hashCode;

	public QueryCacheKey(String commandName, Parameter... parameters) {
		this.commandName = commandName;
		this.parameters = parameters;
		hashCode = commandName.hashCode();
		if( parameters != null ) {
			// The per-parameter hashes are summed, so order does not change the hash: parameters
			// A,B and B,A give the same total. Equals still tells them apart by position, so they
			// only share a hash bucket.
			for( Parameter param : parameters ) {
				hashCode += (param.key != null ? param.key.hashCode() : 0);
				hashCode += (param.values != null ? Arrays.hashCode( param.values ) : 0);
			}
		}
	}

	public String getCommandName() {
		return commandName;
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals( Object obj ) {
		if( !(obj instanceof QueryCacheKey) ) {
			return false;
		}
		QueryCacheKey other = (QueryCacheKey)obj;
		if( !commandName.equals( other.commandName ) ) {
			return false;
		}
		// A null parameter array matches only null; a non-null array needs the same length and
		// equal parameters at each index.
		if( parameters != null ) {
			if( other.parameters == null || other.parameters.length != parameters.length ) {
				return false;
			}
			//be carefull with order of values in key. Queries with different order should have different cache keys.
			for( int i = 0; i < parameters.length; i++ ) {
				Parameter p1 = parameters[i];
				Parameter p2 = other.parameters[i];

				// Keys are compared null-safely: two null keys match, and a null key never matches
				// a non-null one.
				if( p1.key != null ? !p1.key.equals( p2.key ) : p2.key != null ) {
					return false;
				}
				// Converted values are compared, so numeric parameters match on Integer value; for
				// example "7" and "07" both become 7.
				if( !Arrays.equals( p1.values, p2.values ) ) {
					return false;
				}
			}
		} else {
			if( other.parameters != null ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder( getClass().getSimpleName() );
		b.append( " '" ).append( commandName ).append( "' for " );
		// A null or empty parameter array is printed as "any dataset".
		if( parameters == null || parameters.length == 0 ) {
			b.append( "any dataset" );
		} else {
			boolean appendAnd = false;
			for( Parameter p : parameters ) {
				if( appendAnd ) {
					b.append( " and " );
				}
				appendAnd = true;
				b.append( p.toString() );
			}
		}
		return b.toString();
	}

	public static class Parameter extends QueryParameter {

		/**
		 * These fields are transient, so Java serialization skips them and a deserialized
		 * Parameter has them null or false.
		 */
		private transient Auftrag.Field key;

		private transient Serializable[] values;

		private transient boolean isNumeric;

		public Parameter(QueryParameter origParam) {
			super( origParam.getKey(), origParam.isNumeric(), origParam.getValues() );
			key = Auftrag.Field.findField( origParam.getKey() );
			// A parameter counts as numeric when either the resolved field or the original
			// parameter says so.
			isNumeric = key.isNumeric() || origParam.isNumeric();
			if( isNumeric ) {
				String[] origValues = origParam.getValues();
				if( origValues != null ) {
					values = new Serializable[origValues.length];
					for( int i = 0; i < values.length; i++ ) {
						values[i] = Integer.valueOf( origValues[i] );//TODO this can fail
					}
				}
			} else {
				// Non-numeric values keep the original String array as returned by getValues.
				values = origParam.getValues();
			}
		}

		@Override
		public boolean isNumeric() {
			return isNumeric;
		}

		public Auftrag.Field getKeyField() {
			return key;
		}

		public Serializable[] getConvertedValues() {
			return values;
		}

	}
}
