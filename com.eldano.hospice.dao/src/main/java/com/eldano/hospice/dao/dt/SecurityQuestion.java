/*
 * Holds a hint question and its answer as plain strings to meet the ISecurityQuestion interface,
 * with setters storing values as given and no checks applied.
 */
package com.eldano.hospice.dao.dt;

import org.ifmc.qms.security.dao.ISecurityQuestion;

/**
 *
 * SecurityQuestion
 */
public class SecurityQuestion implements ISecurityQuestion
{

    private String hintQuestion;
    private String hintAnswer;

    public String getHintAnswer()
    {
        return hintAnswer;
    }

    public String getHintQuestion()
    {
        return hintQuestion;
    }

    public void setHintAnswer( String hintAnswer )
    {
        this.hintAnswer = hintAnswer;
    }

    public void setHintQuestion( String hintQuestion )
    {
        this.hintQuestion = hintQuestion;
    }
    
    
}
