/*
 * Holds four int operands and a cached result. A subclass supplies calculate, and compute passes
 * the current operands to it and stores what it returns. Setters do not recompute, so getResult
 * reflects the operands as of the last compute call, and it returns 1 if compute has never run.
 */
package com.talletia.ifun.base.utils;

public abstract class Calculator {
    private int first;
    private int second;
    private int third;
    private int fourth;

    private int result = 1;

    public Calculator(int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getThird() {
        return third;
    }

    public void setThird(int third) {
        this.third = third;
    }

    public int getFourth() {
        return fourth;
    }

    public void setFourth(int fourth) {
        this.fourth = fourth;
    }

    public int getResult() {
        return result;
    }


    public void compute() {
        this.result = calculate(first, second, third, fourth);
    }

    public abstract int calculate(int first, int second, int third, int fourth);
}
