/*
 * Ant task that, when run, registers itself as a listener on its project and then runs nested task
 * lists in response to build events. Each event kind has its own BuildListener container, which
 * Ant fills through the matching create method. Each implemented listener callback forwards the
 * event to its container, which performs the child tasks in order. No list runs for any event
 * until doExecute has run.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.SubBuildListener;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.slf4j.Logger;

public class ListenerTask extends BaseAntTask implements SubBuildListener
{
	public class BuildListener implements TaskContainer
	{
		public void addTask(Task task)
		{
			_childTasks.add(task);
		}

		/**
		 * The _running flag guards against reentry: performing a child task fires task, target and
		 * message events of its own, and without the flag a container could recurse into its own
		 * list. The flag belongs to one container, so a running taskStart list can still trigger
		 * the taskFinish list. The finally block clears it even when a child task throws.
		 */
		public void runTasks(BuildEvent be)
		{
			if (_running)
			{
				return;
			}
			_running = true;
			try
			{
				for (Task task : _childTasks)
				{
					// Before each child runs, the event is published as reference last.event and
					// its outcome as property last.event.success, which is "false" when the event
					// carries an exception, so the child can inspect what triggered it.
					task.getProject().addReference("last.event", be);
					task.getProject().setProperty("last.event.success", be.getException() == null ? "true" : "false");
					task.perform();
				}
			}
			finally
			{
				_running = false;
			}
		}

		private List<Task> _childTasks = new ArrayList<Task>();
		private boolean _running;
	}

	@Override
	protected void doExecute()
	{
		// Registration affects only events fired after this task has executed.
		Project proj = getOwningTarget().getProject();
		proj.addBuildListener(this);
	}

	@Override
	public void buildStarted(BuildEvent be)
	{
		_buildStart.runTasks(be);
	}

	@Override
	public void buildFinished(BuildEvent be)
	{
		_buildFinish.runTasks(be);
	}

	@Override
	public void subBuildStarted(BuildEvent be)
	{
	}

	@Override
	public void subBuildFinished(BuildEvent be)
	{
	}

	@Override
	public void targetStarted(BuildEvent be)
	{
		_targetStart.runTasks(be);
	}

	@Override
	public void targetFinished(BuildEvent be)
	{
		_targetFinish.runTasks(be);
	}

	@Override
	public void taskStarted(BuildEvent be)
	{
		_taskStart.runTasks(be);
	}

	@Override
	public void taskFinished(BuildEvent be)
	{
		_taskFinish.runTasks(be);
	}

	@Override
	public void messageLogged(BuildEvent be)
	{
		_messageLogged.runTasks(be);
	}

	/**
	 * Each create method returns the same prebuilt container every time, so repeated nested
	 * elements of one kind append to a single task list.
	 */
	public BuildListener createBuildStart()
	{
		return _buildStart;
	}

	public BuildListener createBuildFinish()
	{
		return _buildFinish;
	}

	public BuildListener createSubBuildStart()
	{
		return _subBuildStart;
	}

	public BuildListener createSubBuildFinish()
	{
		return _subBuildFinish;
	}

	public BuildListener createTargetStart()
	{
		return _targetStart;
	}

	public BuildListener createTargetFinish()
	{
		return _targetFinish;
	}

	public BuildListener createTaskStart()
	{
		return _taskStart;
	}

	public BuildListener createTaskFinish()
	{
		return _taskFinish;
	}

	public BuildListener createMessageLogged()
	{
		return _messageLogged;
	}

	private BuildListener _buildStart = new BuildListener();
	private BuildListener _buildFinish = new BuildListener();
	private BuildListener _subBuildStart = new BuildListener();
	private BuildListener _subBuildFinish = new BuildListener();
	private BuildListener _targetStart = new BuildListener();
	private BuildListener _targetFinish = new BuildListener();
	private BuildListener _taskStart = new BuildListener();
	private BuildListener _taskFinish = new BuildListener();
	private BuildListener _messageLogged = new BuildListener();


	 private static final Logger _logger = SenchaLogManager.getLogger();
}
