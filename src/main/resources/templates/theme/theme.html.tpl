<!DOCTYPE html>
<!--
    Theme page made by "sencha theme generate". "sencha theme capture" (or "theme build") opens it
    in the headless browser, renders it to an image and reads the slicer manifest the page offers:
    window.slicerManifest, or the JSON text of an element with id "slicer-manifest" holding
    the format and the widgets (id, box, border, radius, gradient, slices) to cut from the image.
-->
<html>
<head>
    <meta charset="UTF-8">
    <title>Theme</title>
    <link rel="stylesheet" type="text/css" href="{cssPath}">
    <script type="text/javascript" src="{sdkPath}/ext-all.js"></script>
</head>
<body>
</body>
</html>
