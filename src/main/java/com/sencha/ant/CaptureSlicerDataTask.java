package com.sencha.ant;

public class CaptureSlicerDataTask extends BaseAntTask
{
  @Override
  protected void doExecute()
  {
    // refId must name a WebServerTask.WebServerToken reference. Any other type fails the cast, and
    // an unset reference gives a NullPointerException on the next line.
    WebServerTask.WebServerToken serverToken =
                  (WebServerTask.WebServerToken) getProject().getReference(getRefId());

    serverToken.getSassResponder().getContext().captureSlicerData(getManifestPath(), getImagePath());
  }

  public String getRefId()
  {
    return _refId;
  }

  public void setRefId(String refId)
  {
    _refId = refId;
  }

  public String getImagePath()
  {
    return _imagePath;
  }

  /**
   * Redirects image output to this fully qualified path.
   * @param imagePath
   */
  public void setImagePath(String imagePath)
  {
    _imagePath = imagePath;
  }

  public String getManifestPath()
  {
    return _manifestPath;
  }

  /**
   * Redirects image json manifest output to this fully qualified path.
   * @param manifestPath
   */
  public void setManifestPath(String manifestPath)
  {
    _manifestPath = manifestPath;
  }

  private String _refId;
  private String _imagePath;
  private String _manifestPath;
}
