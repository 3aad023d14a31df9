package com.calnera.infra.ws.keymgt.def;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Object carrying the information for a definition of a simple type. This
 * definition includes the name of the type, the name of the parent simple type,
 * if any, and a list of constraints.
 * 
 * 
 */
public class SimpleTypeDef {
    /** Name of the simple type. */
    private QName _name;

    /** Name of the simple type of which this type derives. */
    private QName _parent;

    /** List of the constraints that apply to the type. */
    private List _constraints;

    /**
     * Creates a new definition for a simple type, given the name of the type as a
     * QName.
     * 
     * @param name The name of the type being specified.
     */
    public SimpleTypeDef(QName name) {
        // Only the name is set; parent and constraints stay null until setParent or addConstraint
        // is called.
        _name = name;
    }

    /**
     * Determines whether this type has a parent type, from which it derives. Note
     * that his method cannot differentiate between a parent type and a list item
     * type.
     * 
     * @return boolean true if the type has a parent type, false otherwise.
     */
    public boolean hasParent() {
        return _parent != null;
    }

    /**
     * Returns the qualified name of the parent type of this type, null if none.
     * 
     * @return QName the name of the parent type, null if none.
     */
    public QName getParent() {
        return _parent;
    }

    /**
     * Adds a constraint to this type (restriction).
     * 
     * @param constraintType the type of the constraint.
     * @param value The value of the constraint.
     */
    public void addConstraint(int constraintType, String value) {
        // The list is created on the first constraint, so hasConstraints is false until then;
        // constraints keep insertion order and duplicates are kept.
        if (_constraints == null) {
            _constraints = new ArrayList();
        }
        _constraints.add(new ConstraintDef(constraintType, value));
    }

    /**
     * Determines whether this type imposes any restriction to the type of which it
     * derives.
     * 
     * @return boolean true if there's any, false otherwise.
     */
    public boolean hasConstraints() {
        return _constraints != null;
    }

    /**
     * Returns the list of constraints that apply to this type, null if none. The
     * list contains items of type ConstraintDef.
     * 
     * @return List the list of constraints.
     */
    public List getConstraints() {
        // This is the internal list, not a copy, and it is null rather than empty when no
        // constraint was added.
        return _constraints;
    }

    /**
     * Sets the name of the simple type of which this type derives (restriction).
     * 
     * @param parent the name of the parent type.
     */
    public void setParent(QName parent) {
        // Passing null makes hasParent return false again.
        _parent = parent;
    }
}
