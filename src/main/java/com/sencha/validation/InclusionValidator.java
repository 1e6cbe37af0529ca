package com.sencha.validation;

import com.sencha.util.functional.Func0;

/**
 * The value must be one of the "list" setting.
 */
public class InclusionValidator extends ListValidator
{
    public static final Func0<Validator> Factory = new Func0<Validator>()
    {
        @Override
        public Validator call()
        {
            return new InclusionValidator();
        }
    };

    public InclusionValidator()
    {
        // True makes the list one of allowed values; the "inclusion" setting cannot turn it off
        // here.
        super(true);
    }
}
