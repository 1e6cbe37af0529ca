/*
 * Releases a file lock that an earlier task stored as an Ant project reference under the
 * configured id. A missing reference is skipped silently, and an IOException from release is
 * rethrown through BasicException.
 */
package com.sencha.ant;

import com.sencha.exceptions.BasicException;

import java.io.IOException;
import java.nio.channels.FileLock;

public class UnlockFileTask extends BaseAntTask
    {
    private String _refId;

    @Override
    protected void doExecute()
        {
        FileLock token = (FileLock) getProject().getReference(_refId);
        if (token != null)
            {
            try
                {
                token.release();
                }
            catch (IOException e)
                {
                throw BasicException.raise(e);
                }
            }
        }

    public String getRefId()
        {
        return _refId;
        }

    public void setRefId(String refId)
        {
        _refId = refId;
        }
    }
