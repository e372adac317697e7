package com.valsalia.expression;

/**
 * A node of a parsed expression: an operator with its left and right child (columns, values or
 * other nodes), and the operands an index compares with. Comparison operators use the engine's
 * codes: 28 greater, 29 less, 30 greater or equal, 31 less or equal, 34 equal. Operator 2 marks
 * a search an index serves: its operands are the index Filter.
 */
public class Condition {
    public int operator;
    public Object operands;
    public Object leftChild;
    public Object rightChild;

    public Condition(int operator, Object leftChild, Object rightChild) {
        this.operator = operator;
        this.leftChild = leftChild;
        this.rightChild = rightChild;
    }

    public Condition(int operator, Object operands) {
        this.operator = operator;
        this.operands = operands;
    }

    /**
     * Swaps the two children and mirrors the comparison, so that a < b reads b > a; the optimizer
     * calls it when the indexed column is the right child.
     */
    public void reset() {
        Object left = leftChild;
        leftChild = rightChild;
        rightChild = left;
        switch (operator) {
            case 28:
            case 30:
                operator++;
                break;
            case 29:
            case 31:
                operator--;
                break;
            default:
                break;
        }
    }
}
