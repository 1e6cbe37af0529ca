package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.slf4j.Logger;

/**
 * This class is an extension of the 'call' task that allows you to have some
 * rudimentary flow control around calls to targets.
 *
 */
public class CallTask extends CallTarget
{
  /**
   * Both inheritance flags start on, matching the field defaults below, so a call with no
   * attributes passes all properties and references to the called targets.
   */
  public CallTask()
  {
    super.setInheritAll(true);
    super.setInheritRefs(true);
  }

  public void setIf(String condition)
  {
    _ifCondition = condition;
  }

  public void setUnless(String condition)
  {
    _unlessCondition = condition;
  }

  @Override
  public void setInheritRefs(boolean enable)
  {
    _inheritRefs = enable;
    super.setInheritRefs(_inheritRefs);
  }

  @Override
  public void setInheritAll(boolean enable)
  {
    _inheritAll = enable;
    super.setInheritAll(_inheritAll);
  }

  /**
   * Define the target (or targets) that will be called when this task is
   * executed. Multiple targets may optionally be specified as comma-separated
   * values.
   */
  @Override
  public void setTarget(String target)
  {
    _targets = target;

    // Names come from the comma-separated value with whitespace trimmed, so "a, b" calls "a" and
    // "b".
    List<String> targets = getTargetList();

    // One name uses the plain target attribute. Two or more are registered as nested target
    // elements so CallTarget runs them in order. An empty list sets no target.
    switch (targets.size())
    {
    case 0:
      break;
    case 1:
      super.setTarget(targets.get(0));
      break;
    default:
      for (Ant.TargetElement te : getTargetElements(targets))
      {
        super.addConfiguredTarget(te);
      }
    }
  }

  public static List<Ant.TargetElement> getTargetElements(Collection<String> targets)
  {
    List<Ant.TargetElement> elements = new ArrayList<Ant.TargetElement>();
    for (String target : targets)
    {
      Ant.TargetElement elem = new Ant.TargetElement();
      elem.setName(target);

      elements.add(elem);
    }

    return elements;
  }

  public static List<Ant.TargetElement> getTargetElements(String[] targets)
  {
    List<String> list = new ArrayList<String>();
    Collections.addAll(list, targets);
    return getTargetElements(list);
  }

  public static List<Ant.TargetElement> getTargetElements(String targets)
  {
    return getTargetElements(StringUtil.split(targets, ","));
  }

  /**
   * Specify whether CallTask should call the CallTarget task or if it should
   * execute the targets directly.
   */
  public void setDirectCall(boolean direct)
  {
    _direct = direct;
  }

  public boolean getDirectCall()
  {
    return _direct;
  }

  private List<String> getTargetList()
  {
    return CollectionUtil.wrap(StringUtil.split(_targets, ","))
                         .transform(new Func<String, String>()
                         {
                           public String map(String i)
                           {
                             return i.trim();
                           }
                         });
  }

  /**
   * Checks the if/unless conditions, then either fires the targets directly
   * or calls the CallTarget task to handle the invocation of the calls.
   */
  @Override
  public void execute()
  {
    Project proj = getProject();

    // The if property's value must be accepted by StringUtil.isTrue, not merely be set. Otherwise
    // nothing runs.
    if (!StringUtil.isNullOrEmpty(_ifCondition))
    {
      String val = proj.getProperty(_ifCondition);

      if (!StringUtil.isTrue(val))
      {
        return;
      }
    }

    // An unless property whose value StringUtil.isTrue accepts suppresses the call.
    if (!StringUtil.isNullOrEmpty(_unlessCondition))
    {
      String val = proj.getProperty(_unlessCondition);

      if (StringUtil.isTrue(val))
      {
        return;
      }
    }

    // Direct mode runs each target through Target.execute in this project, bypassing CallTarget.
    // The target's depends are not run and the inherit flags do not apply.
    if (_direct)
    {
      CollectionUtil.wrap(getTargetList()).apply(new Action<String>()
      {
        public void process(String input)
        {
          fireTarget(input);
        }
      });
    }
    else
    {
      // The remembered flags are pushed to CallTarget again just before it runs.
      super.setInheritAll(_inheritAll);
      super.setInheritRefs(_inheritRefs);

      super.execute();
    }
  }

  /**
   * looks up a target bound in the project, or null if there is none
   */
  private Target getTarget(String name)
  {
    Project proj = getProject();

    // An unknown name only logs a warning. fireTarget then skips it, and the remaining targets
    // still run.
    if (!proj.getTargets().containsKey(name))
    {
      _logger.warn("target {} not found in project", name);
      return null;
    }

    return proj.getTargets().get(name);
  }

  /**
   * fires a target
   */
  private void fireTarget(String targetName)
  {
    Target tgt = getTarget(targetName);
    if (tgt != null)
    {
      tgt.execute();
    }
  }

  private static final Logger _logger = SenchaLogManager.getLogger();

  private String _targets;
  private boolean _direct;
  private boolean _inheritRefs = true;
  private boolean _inheritAll = true;
  private String _ifCondition;
  private String _unlessCondition;
}
