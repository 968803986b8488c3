<?xml version="1.0" encoding="UTF-8"?>
<!-- A data-connected inspection: the site comes with the assessment's seed data, the inspector
     answers one question, submits (the submit is uploaded to the hub later) and sees the result. -->
<interactive-components xml:lang="en-US">
  <screen-set>
    <screen id="s1" title="Inspection" entity="global" action="Next" auto="false">
      <input-control type="Text" entity="global" attr="site_name" input-type="TextBox" what-if-use="none"><caption>Which site is inspected?</caption><state-condition default="enabled"/></input-control>
      <input-control type="Statement" entity="global" attr="site_fire_exits_clear" input-type="Checkbox" what-if-use="none"><caption>Are the fire exits of the site clear?</caption><state-condition default="enabled"/></input-control>
    </screen>
    <screen id="s2" title="Submit" entity="global" action="Submit" auto="false">
      <show-screen condition="Always"/>
      <control type="Label"><caption>Submit the inspection of %site_name%.</caption><state-condition default="enabled"/></control>
    </screen>
    <screen id="s3" title="Result" entity="global" action="Stop" auto="false">
      <show-screen condition="Always"/>
      <control type="Label"><caption>Passed: %site_passed%</caption><state-condition default="enabled"/></control>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="Main" entity="global" title="Site inspection">
      <goal-set><goal id="site_passed" ent="global"/></goal-set>
      <items><screen ref="s1"/><screen ref="s2"/><screen ref="s3"/></items>
    </screen-order>
  </screen-order-set>
  <document-set/>
</interactive-components>
