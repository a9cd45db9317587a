package net.fenlalor.xml.bean;

/**
 * Maps to <param>. No message the app sends or reads carries it, so it has no fields.
 */
public class ParamBean {
}
