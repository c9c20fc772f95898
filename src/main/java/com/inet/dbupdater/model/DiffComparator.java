/*
 * Compares a source and a target model tree and builds a tree of diff nodes. createNodeDiff turns
 * each matched pair into a diff node, recording changed content and parameters and setting state 1
 * for each change. diffLists then pairs the children by key, or by attributes for indexes, and
 * recurses into each pair. Source children with no partner become removal replicas (columns
 * excepted), and target-only children become new replicas. The public compare stores the database
 * infos that the default and type lookups read later, so it must be the entry point.
 */
package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Dieses Comparator Objekt vergleicht zwei Model Instanzen
 * @see {@link Diff}
 * 
 *
 */
public class DiffComparator implements IModelComparator {
	/**
	 * Overwritten by each public compare call and read through getSourceInfos/getTargetInfos.
	 * Values stay on the instance between calls.
	 */
	private DatabaseInfos sourceInfos;
	private DatabaseInfos   targetInfos;
	/**
	 * When true, parentheses are stripped and ", " collapses to ",", so "varchar(10, 2)" and
	 * "varchar10,2" compare as equal content.
	 */
	private boolean dropBraces = false;
	
	
	public DiffComparator() {
	}
	
	/**
	 * @param dropBraces flag if to strip type definitions of braces
	 */
	public DiffComparator(boolean dropBraces) {
		this.dropBraces = dropBraces;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Node compare(Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos) {
		this.sourceInfos = sourceInfos;
		this.targetInfos = targetInfos;
		return compare(source, target);
	}

	/**
	 * Returns null when neither the node itself nor any descendant differs. Callers treat null as
	 * no change, and that includes the top-level result.
	 */
	private Node compare(Node source, Node target) {
		Node diff = createNodeDiff(source, target);
		List<? extends Node> sourceChildren = source.getAllChildren();
		List<? extends Node> targetChildren = target.getAllChildren();
		if (targetChildren.size() > 0 || sourceChildren.size() > 0) {
			List<? extends Node> diffNodes = diffLists(sourceChildren, targetChildren, target);
			if (diffNodes.size() > 0) {
				for (Node node : diffNodes) {
					diff.addChild(node);
				}
				// A node whose own content and parameters match is still marked altered as soon as
				// any child diff exists.
				diff.setState(1); //altered
			}
		}
		if( diff.getState() == 0 ) { //no difference
			return null;
		}
		return diff;
	}
	
	private List<? extends Node> diffLists(List<? extends Node> sourceChildren, List<? extends Node> targetChildren, Node target) {
		List<Node> sourceCompareList = new ArrayList<>();
		List<Node> targetCompareList = new ArrayList<>();
		// Only compare type 0 children take part in matching. Type 1 and type 3 children are
		// handled after the matching loop.
		for (Node node: sourceChildren) {
			if (node.getCompareType() == 0) {
				sourceCompareList.add(node);
			}
		}
		for (Node node : targetChildren) {
			if (node.getCompareType() == 0) {
				targetCompareList.add(node);
			}
		}
		List<Node> diffList = new ArrayList<>();
		// Starts with every comparable target child. Each one paired with a source child is
		// removed, so what is left exists only in the target.
		List<Node> targetUnmatchedNode = new LinkedList<>(targetCompareList);
		for (Node node : sourceCompareList) { //first lookup
			String keyValue = node.getKeyValueLowerCase();
			if (keyValue != null) {
				Node match;
				// Indexes are paired by findSameIndex, which ignores index_name and type. The same
				// index under another name therefore still matches.
				if (node.getName() == NodeFactory.TAG.index) {
					match = findSameIndex(target, node);
				} else {
					match = target.findChildMatching(keyValue, node.getName());
				}
				if (match != null) {
					targetUnmatchedNode.remove(match);
					Node diff = compare(node, match);
					if (diff != null) {
						diffList.add(diff);
					}
				} else {
					// A source child with no target counterpart becomes a removal replica. Columns
					// are the exception and are never dropped by a diff.
					if( !(node instanceof NodeColumn) ) { //do not delete columns
						diffList.add(getRemoveReplicate(node));
					}
				}
			} else {
				// A source child without a key value can never be matched, so it is treated as
				// removed, again except for columns.
				if( !(node instanceof NodeColumn) ) { //do not delete columns
					diffList.add(getRemoveReplicate(node));
				}
			}
		}
		for(Node node: targetUnmatchedNode) {
			Node replicate = node.replicate(0);
			// A null source reference marks the replica as an addition taken from the target.
			replicate.setDiffReferences(null, node);
			diffList.add(replicate);
		}
		// Computed before type 1 and type 3 children are appended, so it reflects only real
		// differences.
		boolean addAttached = diffList.size() > 0;
		for (Node node: targetChildren ) {
			switch( node.getCompareType() ) {
				// Case 1 falls through into case 3 when other differences exist, while type 3
				// children are always copied. With no differences, a type 1 child is skipped, but
				// a type 3 child still makes the list non-empty and the parent altered.
				case 1: //only added if other differences exist
					if (!addAttached) {
						break;
					}
				case 3:
					diffList.add(node.replicate(0));
					break;
			}
		}
		return diffList;
	}
	
	/**
	 * Candidates are target children with the same tag whose attribute count, ignoring type,
	 * equals the reference's, and whose attributes other than index_name and type all match
	 * case-insensitively. Example: a reference {index_name, type, columns} counts 3-1=2, and a
	 * candidate {index_name, columns} counts 2-0=2. When several candidates qualify, the one with
	 * the same index_name wins, otherwise the first.
	 */
	private Node findSameIndex(Node target, Node refNode) 
	{
		AttributeMap<String> refAtts = refNode.getAttributeMap();
		List<? extends Node> tChildren = target.getChildren(refNode.getName());
		List<Node> result = new ArrayList<>();
		int typeRef = refAtts.containsKey(IDatabaseInfos.INDEX_PARAM.type.name()) ? 1 : 0;
		NODES: for(Node checkNode: tChildren ) {
			AttributeMap<String> nodeAtts = checkNode.getAttributeMap();
			int typeNode = nodeAtts.containsKey(IDatabaseInfos.INDEX_PARAM.type.name()) ? 1 : 0; 
			if( nodeAtts.size() - typeNode != refAtts.size() - typeRef ) {
				continue;
			}
			for(Object name: refAtts.keySet()) {
				if(name.equals(IDatabaseInfos.INDEX_PARAM.index_name.name()) || name.equals(IDatabaseInfos.INDEX_PARAM.type.name()) ) {
					continue;
				}
				String vRef = refAtts.get(name.toString());
				String vNode = nodeAtts.get(name.toString());
				vRef = vRef != null ? vRef.toLowerCase() : null;
				vNode = vNode != null ? vNode.toLowerCase() : null;
				if( !Objects.equals(vRef, vNode) ) {
					continue NODES;
				}
			}
			result.add(checkNode);
		}
		if( result.size() == 0) {
			return null;
		}
		if( result.size() > 1 ) {
			String name = refNode.getParameter(IDatabaseInfos.INDEX_PARAM.index_name.name());
			for(Node index: result ) {
				if( name.equals(index.getParameter(IDatabaseInfos.INDEX_PARAM.index_name.name())) ) {
					return index;
				}
			}
		}
		return result.get(0);
	}
	
	
	private Node getRemoveReplicate(Node node) {
		Node replicate = node.replicate(2); //mark as removed
		replicate.setDiffReferences(node, null); //we have the source, so we are allowed to remove
		return replicate;
	}
	
	/**
	 * Rejects pairs with different tags. Both contents are normalised with targetInfos if present,
	 * else with sourceInfos. Content present only in the source becomes Diff.REMOVED, and target
	 * content that differs ignoring case is copied in.
	 */
	private Node createNodeDiff(Node source, Node target) {
		if(source.getName() != target.getName()) {
			throw new IllegalArgumentException("Cannot diff different types of model elements!");
		}
		Node diff = source.createEmptyClone();
		diff.setState( 0 );
		diff.setDiffReferences(source, target);
		
		String contentSource = source.getContent();
		String contentTarget = target.getContent();
		if( targetInfos != null ) {
			contentTarget = targetInfos.modifyContent(target.getName(), contentTarget);
			contentSource = targetInfos.modifyContent(source.getName(), contentSource);
		} else if( sourceInfos != null ) {
			contentSource = sourceInfos.modifyContent(source.getName(), contentSource);
			contentTarget = sourceInfos.modifyContent(target.getName(), contentTarget);
		}
		
		if ( dropBraces && contentSource != null ) {
			contentSource = contentSource.replaceAll( "\\(|\\)", "" ).replaceAll( ",\\s", "," );
		}
		if ( dropBraces && contentTarget != null ) {
			contentTarget = contentTarget.replaceAll( "\\(|\\)", "" ).replaceAll( ",\\s", "," );
		}
		if( contentSource != null && contentTarget == null ) {
			diff.readString(Diff.REMOVED);
			diff.setState(1);
		} else if( contentTarget != null && (contentSource == null || !contentSource.equalsIgnoreCase(contentTarget) ) ) {
			diff.readString(contentTarget);
			diff.setState(1);
		}

		// A source parameter that the target neither defines nor defaults becomes REMOVED. Any
		// other source parameter goes through compareParam.
		for(String name: source.getParameterNames() ) {
			if( !source.getOptionalAttributes().contains(name) ) //optional key-value pairs will not be listed if source != target
			{
				if( !target.isDefined(name) && !target.hasDefault(name, getTargetInfos()) ) {
					diff.readParameter(name, Diff.REMOVED);
					diff.setState(1);
				} else {
					this.compareParam(source, target, diff, name);
				}
			}
		}
		// A target-only parameter is compared against the source default if one exists, otherwise
		// it is copied into the diff as new.
		for( String name: target.getParameterNames() ) {
			if( !target.getOptionalAttributes().contains(name) ) { //optional key-value pairs will not be listed if source != target
				if( !source.isDefined(name) ) {
					if( source.hasDefault(name, getSourceInfos()) ) {
						this.compareParam(source, target, diff, name);
					} else {
						String targetValue = target.getParameter(name);
						diff.readParameter(name, targetValue);
						diff.setState(1);
					}
				}
			}
		}
		// Key parameters are always written so the diff node stays identifiable. This does not
		// change its state.
		String[] keyNames = target.getKeyParamNames();
		if( keyNames != null ) {
			for( String key : keyNames ) {  //rewrite key param names
				String keyValue = target.getParameter( key );
				if( keyValue != null ) {
					diff.readParameter( key, target.getParameter( key ) );
				}
			}
		}
		return diff;
	}
	
	/**
	 * Missing values are replaced by their defaults first. Nothing is recorded if both values are
	 * the same reference or the source value is still null. Parameters listed in the source's
	 * CIkeys compare ignoring case.
	 */
	private void compareParam(Node source, Node target, Node diff, String parameter) {
		String sourceValue = source.getParameter(parameter);
		String targetValue = target.getParameter(parameter);
		if (sourceValue == null && targetValue == null) {
			return;
		}
		if( sourceValue == null && source.hasDefault(parameter, getSourceInfos()) ) 
		{
			sourceValue = source.getDefault(parameter, getSourceInfos());
		}
		if( targetValue == null && target.hasDefault(parameter, getTargetInfos()) ) 
		{
			targetValue = target.getDefault(parameter, getTargetInfos());
		}
		if (targetValue == sourceValue || sourceValue == null) {
			return;
		}
		boolean isCaseInsensitive = source.getCIkeys().contains(parameter);
		boolean matched = (isCaseInsensitive && sourceValue.equalsIgnoreCase( targetValue) || sourceValue.equals(targetValue) );
		if( !matched ) {
			if( target.getName() == NodeFactory.TAG.index 
					&& ( IDatabaseInfos.INDEX_PARAM.index_name.toString().equals(parameter) || IDatabaseInfos.INDEX_PARAM.type.toString().equals(parameter) ) ) 
			{
				return; //index names and types are not compared
			}
			// For type-related column parameters, the compiled destination type strings are
			// compared. If those match, the raw difference is ignored, for example two different
			// data_type codes that compile to the same type. Non-column parameter names make
			// valueOf throw, and that exception is swallowed.
			if( target.getName() == NodeFactory.TAG.column ) {
				try {
					IDatabaseInfos.COLUMN_PARAM param = IDatabaseInfos.COLUMN_PARAM.valueOf(parameter);
					switch(param) {
					case data_type: 
					case column_size:
					case decimal_digits:
					case type_name:
					case isautoincrement: 
						try {
							//avoid constant changes for same types in schema comparison
							String sourceType = getTypeString(source, sourceInfos != null ? sourceInfos : targetInfos);
							String targetType = getTypeString(target, targetInfos != null ? targetInfos : sourceInfos);
							if( isCaseInsensitive && sourceType.equalsIgnoreCase( targetType ) || sourceType.equals(targetType) ) {
								return;
							}
						} catch (SQLException e) { }
					}
				} catch( Exception e) {
					//nothing to do; not a column param 
				}
			}
			diff.readParameter(parameter, targetValue);
			diff.setState(1);
		}
	}
	
	
	/**
     * Returns the compiled data type string.
     */
    public String getTypeString(Node element, IDatabaseInfos db) throws SQLException
    {
    	// data_type must be present and numeric, because parseInt runs unguarded. Missing
    	// column_size and decimal_digits count as 0, and identity is true only for the exact
    	// string "true".
    	AttributeMap<String> attributes = element.getAttributeMap();
        int typeInt = Integer.parseInt(attributes.get( IDatabaseInfos.COLUMN_PARAM.data_type ).toString());
        int size = attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.column_size) ? Integer.parseInt(attributes.get(IDatabaseInfos.COLUMN_PARAM.column_size).toString()) : 0;
        int scale = attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.decimal_digits) ? Integer.parseInt(attributes.get(IDatabaseInfos.COLUMN_PARAM.decimal_digits).toString()) : 0;
        String originalName = attributes.get(IDatabaseInfos.COLUMN_PARAM.type_name);
        boolean identity = attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.isautoincrement) ? "true".equals(attributes.get(IDatabaseInfos.COLUMN_PARAM.isautoincrement)) : false;
        return db.getDestDataType(typeInt, size, scale, originalName, identity);
    }
	
	
	/**
	 * @return the database infos of the source database
	 */
	public DatabaseInfos getSourceInfos() {
		// Each getter falls back to the other side's infos, so a single set of infos serves both
		// models.
		return sourceInfos == null ? targetInfos : sourceInfos;
	}
	/**
	 * @return the database infos of the target database
	 */
	public DatabaseInfos getTargetInfos() {
		return targetInfos == null ? sourceInfos : targetInfos;
	}

}
